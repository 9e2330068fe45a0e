/*
 * HttpRequest.send sends each constant's name as the request method.
 */
package com.telralin.webservices;

/**
 * HTTP methods the app sends with: every game-server call is a PUT, the S3 upload a POST.
 */
public enum Method {
	PUT, POST
}
