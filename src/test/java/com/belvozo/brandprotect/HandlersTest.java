/*
 * Runs the four request handlers as Lambda would, with API Gateway proxy events, then checks each
 * GatewayResponse's status and body and, where a handler writes, the table contents afterwards.
 * One DynamoDB client serves every test: tests seed items in the Keystore and Product tables, call
 * a handler and read the items back. The call helper is the only path into a handler, and it
 * carries the caller's username, when given, in the authorizer's claims. Nothing deletes items, so
 * every test runs against whatever earlier tests have left.
 */
package com.belvozo.brandprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.http.IdleConnectionReaper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent.ProxyRequestContext;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The four handlers, called as Lambda calls them, against the DynamoDB stand-in that
 * stubs/dynamodb starts (the settings are in Surefire's configuration).
 */
class HandlersTest {
	/**
	 * Built once when the class loads, with the endpoint and region taken from the DB_AWS_ENDPOINT
	 * and DB_AWS_REGION environment variables.
	 */
	private static final DynamoDB DB = new DynamoDB(AmazonDynamoDBClientBuilder.standard()
			.withEndpointConfiguration(new EndpointConfiguration(System.getenv("DB_AWS_ENDPOINT"), System.getenv("DB_AWS_REGION")))
			.build());
	private static final Table KEYS = DB.getTable("Keystore");
	private static final Table PRODUCTS = DB.getTable("Product");
	/**
	 * NEW_VALUE differs from VALUE, so an update that took effect shows up in the stored KeyValue;
	 * the log test searches the output for VALUE.
	 */
	private static final String VALUE = "00112233445566778899AABBCCDDEEFF";
	private static final String NEW_VALUE = "FFEEDDCCBBAA99887766554433221100";
	private static final String FAILED = "{\"Error\":\"Failed\"}";

	/**
	 * Tests seed type "0" under another user for a key every caller should see, and type "1" for a
	 * key that belongs to one caller.
	 */
	private static Item key(String label, String user, String type) {
		return new Item().withPrimaryKey("KeyLabel", label).withString("UserID", user).withString("KeyType", type)
				.withString("KeyAlgoID", "AES").withString("KeyValue", VALUE);
	}

	private static Item product(String code, String user, String type) {
		return new Item().withPrimaryKey("ProductCode", code).withString("UserID", user).withString("ProductType", type)
				.withString("ProductWebpage", "https://example.com/" + code);
	}

	/**
	 * Built by concatenation without escaping, so labels must not contain quotes or backslashes.
	 */
	private static String keyBody(String label) {
		return "{\"KeyLabel\":\"" + label + "\",\"KeyValue\":\"" + NEW_VALUE + "\"}";
	}

	private static String productBody(String code, String webpage) {
		return "{\"ProductCode\":\"" + code + "\",\"ProductWebpage\":\"" + webpage + "\"}";
	}

	/**
	 * A null user leaves the claims map empty rather than absent, so a handler finds claims
	 * without a username.
	 */
	private static GatewayResponse call(RequestHandler<APIGatewayProxyRequestEvent, Object> handler, String method, String user, String body) {
		LinkedHashMap<String, String> claims = new LinkedHashMap<>();
		if (user != null)
			claims.put("username", user);
		ProxyRequestContext context = new ProxyRequestContext();
		// Copies into a HashMap because Map.of gives a map that cannot be modified.
		context.setAuthorizer(new HashMap<>(Map.of("claims", claims)));
		// The Lambda context is null, so a handler that uses it fails these tests; a handler that
		// returns anything but a GatewayResponse fails the cast.
		return (GatewayResponse) handler.handleRequest(new APIGatewayProxyRequestEvent().withHttpMethod(method).withBody(body)
				.withRequestContext(context), null);
	}

	private static void assertResponse(int statusCode, String body, GatewayResponse response) {
		assertEquals(statusCode, response.getStatusCode());
		assertEquals(body, response.getBody());
	}

	/** What a list handler returns of an item: all but its UserID. */
	private static Map<String, Object> listed(Item item) {
		// Copied because the item itself should stay unchanged; an item with five attributes
		// compares as the four without UserID.
		Map<String, Object> map = new HashMap<>(item.asMap());
		map.remove("UserID");
		return map;
	}

	/**
	 * Seeds one shared item, one of the caller's own and one of another user, then lists them as
	 * the owner of the own item.
	 */
	private static void assertSharedThenOwn(RequestHandler<APIGatewayProxyRequestEvent, Object> handler, Table table,
			Item shared, Item own, Item others) throws Exception {
		table.putItem(shared);
		table.putItem(own);
		table.putItem(others);
		GatewayResponse response = call(handler, "GET", own.getString("UserID"), null);
		assertEquals(200, response.getStatusCode());
		// Uses contains rather than equality because the table may hold items from other tests.
		List<Map<String, Object>> items = new ObjectMapper().readValue(response.getBody(), new TypeReference<>() {});
		assertTrue(items.contains(listed(shared)));
		// The caller's own item must come last in the list, while the shared item may appear
		// anywhere before it.
		assertEquals(listed(own), items.get(items.size() - 1));
		assertFalse(items.contains(listed(others)));
	}

	@Test
	void listKeysReturnsSharedKeysThenOnlyTheCallersOwnAndLogsNoKeyValue() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures everything the handler prints, so the check after the finally block can search
		// it.
		System.setOut(new PrintStream(log));
		try {
			assertSharedThenOwn(new ListKeysHandler(), KEYS, key("1F01", "IFX", "0"), key("1F02", "key-lister", "1"),
					key("1F03", "someone-else", "1"));
		} finally {
			// Restored in finally so a failing assertion does not leave later tests writing into
			// the buffer.
			System.setOut(out);
		}
		assertFalse(log.toString().contains(VALUE));
	}

	@Test
	void listProductsReturnsSharedProductsThenOnlyTheCallersOwn() throws Exception {
		assertSharedThenOwn(new ListProductsHandler(), PRODUCTS, product("1E01", "IFX", "0"),
				product("1E02", "product-lister", "1"), product("1E03", "someone-else", "1"));
	}

	@Test
	void updateKeyReplacesTheCallersKeyValue() {
		KEYS.putItem(key("2A01", "key-editor", "1"));
		assertResponse(200, "", call(new UpdateKeyHandler(), "POST", "key-editor", keyBody("2A01")));
		assertEquals(NEW_VALUE, KEYS.getItem("KeyLabel", "2A01").getString("KeyValue"));
	}

	@Test
	void updateProductReplacesTheCallersWebpageWithOneClientForLaterCalls() {
		PRODUCTS.putItem(product("3A01", "product-editor", "1"));
		UpdateProductHandler handler = new UpdateProductHandler();
		assertResponse(200, "", call(handler, "POST", "product-editor", productBody("3A01", "https://example.com/old")));
		// The SDK registers each client's connection manager with IdleConnectionReaper, so an
		// unchanged count after the second call means no new client was built for it.
		int pools = IdleConnectionReaper.getRegisteredConnectionManagers().size();
		assertResponse(200, "", call(handler, "POST", "product-editor", productBody("3A01", "https://example.com/new")));
		assertEquals(pools, IdleConnectionReaper.getRegisteredConnectionManagers().size());
		assertEquals("https://example.com/new", PRODUCTS.getItem("ProductCode", "3A01").getString("ProductWebpage"));
	}

	@Test
	void everyHandlerRefusesACallerWithoutUsername() {
		// POST with a valid key body, so only the missing username can explain the 403.
		for (RequestHandler<APIGatewayProxyRequestEvent, Object> handler : List.of(new ListKeysHandler(),
				new ListProductsHandler(), new UpdateKeyHandler(), new UpdateProductHandler()))
			assertResponse(403, "{\"Error\":\"Unauthorized\"}", call(handler, "POST", null, keyBody("2A01")));
	}

	@Test
	void updateHandlersTakeOnlyPostAndCheckItBeforeTheCaller() {
		// GET with neither user nor body: a 405 instead of a 403 shows that the method is checked
		// first.
		for (RequestHandler<APIGatewayProxyRequestEvent, Object> handler : List.of(new UpdateKeyHandler(), new UpdateProductHandler()))
			assertResponse(405, "{\"Error\":\"Method not allowed\"}", call(handler, "GET", null, null));
	}

	@Test
	void updateKeyRejectsAMissingFieldAWrongLengthANonHexValueAndABodyThatIsNotJson() {
		// Each body maps to its expected error; in "2A012" the label has five characters, and
		// "2A0G" contains G, which is not hexadecimal.
		Map.of("{\"KeyLabel\":\"2A01\"}", "{\"Error\":\"KeyValue\"}",
				keyBody("2A012"), "{\"Error\":\"Incorrect paramter length\"}",
				keyBody("2A0G"), "{\"Error\":\"Incorrect paramter values\"}",
				"KeyLabel=2A01", "{\"Error\":\"Body is not a JSON object\"}")
			.forEach((body, answer) -> assertResponse(400, answer, call(new UpdateKeyHandler(), "POST", "key-editor", body)));
	}

	@Test
	void updateProductRejectsAMissingFieldAWrongLengthAndANonHexCode() {
		// A 2001-character webpage must trip the length check.
		Map.of("{\"ProductCode\":\"3A01\"}", "{\"Error\":\"ProductWebpage\"}",
				productBody("3A01", "x".repeat(2001)), "{\"Error\":\"Incorrect paramter length\"}",
				productBody("3A0G", "https://example.com/new"), "{\"Error\":\"Incorrect paramter values\"}")
			.forEach((body, answer) -> assertResponse(400, answer, call(new UpdateProductHandler(), "POST", "product-editor", body)));
	}

	@Test
	void updateKeyChangesNoKeyOfAnotherUserNoneNotOfType1AndCreatesNone() {
		// 2B01 belongs to someone else, 2B02 is the caller's own but of type "0", and 2B03 does
		// not exist; each must fail with 500 and leave the table as it was.
		KEYS.putItem(key("2B01", "someone-else", "1"));
		KEYS.putItem(key("2B02", "key-editor", "0"));
		for (String label : List.of("2B01", "2B02", "2B03"))
			assertResponse(500, FAILED, call(new UpdateKeyHandler(), "POST", "key-editor", keyBody(label)));
		assertEquals(VALUE, KEYS.getItem("KeyLabel", "2B01").getString("KeyValue"));
		assertEquals(VALUE, KEYS.getItem("KeyLabel", "2B02").getString("KeyValue"));
		assertNull(KEYS.getItem("KeyLabel", "2B03"));
	}

	@Test
	void updateProductChangesNoProductOfAnotherUserNorOneNotOfType1() {
		// As with keys: another user's product and the caller's type "0" product must both keep
		// their original webpage.
		PRODUCTS.putItem(product("3B01", "someone-else", "1"));
		PRODUCTS.putItem(product("3B02", "product-editor", "0"));
		for (String code : List.of("3B01", "3B02"))
			assertResponse(500, FAILED, call(new UpdateProductHandler(), "POST", "product-editor", productBody(code, "https://example.com/new")));
		assertEquals("https://example.com/3B01", PRODUCTS.getItem("ProductCode", "3B01").getString("ProductWebpage"));
		assertEquals("https://example.com/3B02", PRODUCTS.getItem("ProductCode", "3B02").getString("ProductWebpage"));
	}
}
