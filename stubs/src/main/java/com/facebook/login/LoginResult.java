// Stand-in for the Facebook SDK's LoginResult: handed to onSuccess once the login stand-in has set the access token.
package com.facebook.login;

/**
 * Empty, unlike the SDK's LoginResult, which carries the token and granted permissions.
 */
public class LoginResult {
}
