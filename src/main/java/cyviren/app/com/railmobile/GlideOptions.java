package cyviren.app.com.railmobile;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options that GlideRequests applies.
 */
public final class GlideOptions extends RequestOptions {
}
