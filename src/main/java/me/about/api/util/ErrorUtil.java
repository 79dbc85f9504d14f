/*
 * Decides from an API response's status whether it failed, and turns a failed response into a
 * Volley error that carries the response's error message.
 */
package me.about.api.util;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import me.about.api.ResponseError;
import me.about.api.model.IBaseResponse;

public class ErrorUtil {

    /**
     * Only statuses 200 and 205 count as success; every other status, or none, is an error.
     */
    public static boolean hasError(IBaseResponse result) {
        Integer status = result.getStatus();
        return (!(status != null && (status == 200 || status == 205)));
    }

    public static VolleyError getError(IBaseResponse result) {
        String errorMsg = result.getErrorMessage();
        // A status of exactly 401 becomes an AuthFailureError. Any other status, including a null
        // one, becomes a ResponseError. Comparing from the constant side keeps a null status from
        // throwing.
        boolean authError = Integer.valueOf(401).equals(result.getStatus());
        return authError ? new AuthFailureError(errorMsg) : new ResponseError(errorMsg);
    }

}
