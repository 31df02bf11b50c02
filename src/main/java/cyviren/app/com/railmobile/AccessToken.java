package cyviren.app.com.railmobile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The token endpoint's JSON reply, as SendGetTocken reads it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessToken {
    public String access_token;
    public String token_type;
    public long expires_in;
}
