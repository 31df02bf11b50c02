package cyviren.app.com.railmobile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The backend's JSON error reply; error_description is "actrequest" for an account that still
 * needs its activation code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponce {
    public String error;
    public String error_description;
}
