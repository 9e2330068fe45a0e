package com.telralin.webservices;

/**
 * Server addresses. Callers append the endpoint name ("getcategories.json", ...) to base_url.
 */
public class Urls {

	/** The game server, ending with "/": the run's setting telralin.base_url points it at a host. */
	public static String base_url = System.getProperty("telralin.base_url", "http://localhost/");

	/** "https://<bucket>.s3.amazonaws.com", set by ChallengeController before each upload. */
	public static String base_url_amazon;
}
