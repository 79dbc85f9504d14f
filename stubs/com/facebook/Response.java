/* Stand-in for the Facebook SDK's Graph API Response (sign-in service stand-in). */
package com.facebook;

public class Response {
}
