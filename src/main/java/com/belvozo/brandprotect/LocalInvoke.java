package com.belvozo.brandprotect;

import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stands in for AWS Lambda and API Gateway on this machine: reads an API Gateway proxy event from
 * standard input, hands it to the handler named by its simple class name, and prints the result
 * as Lambda hands it back to API Gateway, as JSON on the last line.
 * Usage: java -cp brandprotect-1.0.0.jar com.belvozo.brandprotect.LocalInvoke ListKeysHandler < event.json
 */
public class LocalInvoke {
	public static void main(final String[] args) throws Exception {
		final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		final APIGatewayProxyRequestEvent event = mapper.readValue(System.in, APIGatewayProxyRequestEvent.class);
		@SuppressWarnings("unchecked")
		final RequestHandler<APIGatewayProxyRequestEvent, Object> handler = (RequestHandler<APIGatewayProxyRequestEvent, Object>) Class
				.forName(LocalInvoke.class.getPackageName() + "." + args[0]).getDeclaredConstructor().newInstance();
		System.out.println(mapper.writeValueAsString(handler.handleRequest(event, null)));
	}
}
