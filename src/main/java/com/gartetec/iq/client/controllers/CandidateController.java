/*
 * Posts a batch of candidate JSON documents for one project label to the server's /candidates
 * endpoint, using the base URI and HTTP client held by the given RestClient. URI, transport and
 * non-2xx failures are each wrapped in an AgentException.
 */
package com.gartetec.iq.client.controllers;

import com.gartetec.iq.client.AgentException;
import com.gartetec.iq.client.RestClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;

public class CandidateController {

	RestClient restClient;

	public CandidateController(RestClient restClient) {
		this.restClient = restClient;
	}

	public void createCandidate(String projectLabel, List<JsonNode> candidates) {
		JsonNodeFactory factory = new JsonNodeFactory(false);
		ArrayNode request = factory.arrayNode();
		// Each candidate becomes {"data": candidate} in list order; an empty list sends [].
		candidates.stream().map(c -> (JsonNode) factory.objectNode().set("data", c)).forEach(request::add);

		URI uri = null;
		try {
			// setPath replaces any path in prepath; URIBuilder encodes the label as a query
			// parameter.
			uri = new URIBuilder(restClient.prepath)
				.setPath("/candidates")
				.addParameter("projectLabel", projectLabel)
				.build();
		} catch (URISyntaxException e) {
			throw AgentException.createExceptionFrom(new RuntimeException(e));
		}

		HttpPost post = new HttpPost(uri);

		try { 	
			StringEntity entity = new StringEntity(request.toString(), "UTF-8");
			post.setEntity(entity);
			post.setHeader("Content-type", "application/json");					
			// try-with-resources closes the response on every path, including the error throw.
			try (CloseableHttpResponse response = restClient.httpClient.execute(post)) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode < 200 || statusCode >= 300) { 
					// On a non-2xx status the body is read fully and discarded before throwing; on
					// success it is not read.
					response.getEntity().getContent().readAllBytes();
					throw AgentException.createExceptionFrom(new RuntimeException("Failed : HTTP error code : "
						+ statusCode));
				} 
			}
		} catch (IOException e) {
			throw AgentException.createExceptionFrom(new RuntimeException("Error while sending request to server", e));
		}	

	}


}
