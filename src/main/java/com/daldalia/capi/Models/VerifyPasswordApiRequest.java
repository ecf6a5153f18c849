/*
 * Request with action verify_password, which checks the password field inherited from ApiRequest.
 */
package com.daldalia.capi.Models;

public class VerifyPasswordApiRequest extends ApiRequest {
    public VerifyPasswordApiRequest(){
        Action = "verify_password";
    }
}
