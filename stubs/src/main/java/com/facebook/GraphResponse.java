// Stand-in for the Facebook SDK's GraphResponse: the JSON the Graph host answered, or the error, and the request for the next page.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

	public enum PagingDirection {
		NEXT
	}

	private final JSONObject graphObject;
	private final FacebookRequestError error;

	GraphResponse(JSONObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public JSONObject getJSONObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}

	/** A request for the next page that the paging link names, with no callback yet; null on the last page or an error. */
	public GraphRequest getRequestForPagedResults(PagingDirection direction) {
		JSONObject paging = graphObject == null ? null : graphObject.optJSONObject("paging");
		String link = paging == null ? "" : paging.optString("next");
		return link.isEmpty() ? null : new GraphRequest(link);
	}

	@Override
	public String toString() {
		return "{Response: graphObject: " + graphObject + ", error: " + error + "}";
	}
}
