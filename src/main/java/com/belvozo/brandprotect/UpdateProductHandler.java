/*
 * Replaces the ProductWebpage of one record in the DynamoDB "Product" table on an authenticated
 * POST. A request passes a method check (405), caller lookup from the authorizer's "username"
 * claim (403), body parsing and validation (400), then one conditional UpdateItem keyed by
 * ProductCode (500 on any failure). Success answers 200 with an empty body. The condition lets the
 * write reach only an existing record of ProductType "1" whose UserID is the caller. Error
 * messages are JSON-escaped before they go into the body.
 */
package com.belvozo.brandprotect;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.UpdateItemOutcome;
import com.amazonaws.services.dynamodbv2.document.spec.UpdateItemSpec;
import com.amazonaws.services.dynamodbv2.document.utils.NameMap;
import com.amazonaws.services.dynamodbv2.document.utils.ValueMap;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateProductHandler implements RequestHandler<APIGatewayProxyRequestEvent, Object> {
	/**
	 * These name environment variables read when the client is first built. The region must be a
	 * name Regions.fromName accepts, and the endpoint may be left unset.
	 */
	private static final String REGION_TAG = "DB_AWS_REGION";
	private static final String ENDPOINT_TAG = "DB_AWS_ENDPOINT";
	// Built on the first call and kept: Lambda reuses this handler for a container's later calls.
	private AmazonDynamoDBClient dbClient;
	public static final String METHOD_POST = "POST";

	public static final String ERR_METHOD_NOT_SUPPORTED = "Method not allowed";
	public static final int ERR_CODE_INTERNAL_SERVER_ERROR = 500;
	public static final int ERR_CODE_METHOD_NOT_SUPPORTED = 405;
	public static final int ERR_CODE_BAD_REQUEST = 400;
	public static final int ERR_CODE_UNAUTHORIZED = 403;
	public static final int CODE_OK = 200;
	public static final String ERR_UNAUTH = "Unauthorized";
	public static final String PARAM_PRODUCTCODE = "ProductCode";
	public static final String PARAM_PRODUCTWEBPAGE = "ProductWebpage";
	/**
	 * ProductCode must be exactly 4 characters after trimming. ProductWebpage is only capped at
	 * 2000, so an empty webpage passes.
	 */
	public static final int LEN_PRODUCTCODE = 4;
	public static final int LEN_PRODUCTWEBPAGE = 2000;

	@Override
	public Object handleRequest(final APIGatewayProxyRequestEvent input, final Context context) {
		if (dbClient == null) {
			final AmazonDynamoDBClient client = new AmazonDynamoDBClient();
			client.setRegion(Region.getRegion(Regions.fromName(System.getenv(REGION_TAG))));
			if (System.getenv(ENDPOINT_TAG) != null)
				client.setEndpoint(System.getenv(ENDPOINT_TAG));
			dbClient = client;
		}

		final DynamoDB dynamoDb = new DynamoDB(dbClient);
		// The method match is exact and case-sensitive; null, "post" or any other verb gets 405.
		if (input.getHttpMethod() != null && input.getHttpMethod().equals(METHOD_POST)) {
			String iProductCode = "";
			String iUser = "";
			String iNewProductWebpage = "";
			// If authorizer, "claims" or "username" is absent, the claims are not a LinkedHashMap,
			// or the username is empty, iUser stays empty and the request gets 403.
			if (input.getRequestContext().getAuthorizer() != null
					&& input.getRequestContext().getAuthorizer().containsKey("claims")) {
				Object AuthClaim = input.getRequestContext().getAuthorizer().get("claims");
				if (AuthClaim instanceof LinkedHashMap) {

					@SuppressWarnings({ "unchecked" })
					LinkedHashMap<String, String> authClaimMap = (LinkedHashMap<String, String>) AuthClaim;
					if (authClaimMap.containsKey("username"))
						iUser = authClaimMap.get("username");
				}
			}
			if (iUser.isEmpty())
				return externalErrorResponse(ERR_CODE_UNAUTHORIZED, ERR_UNAUTH);

			String requestData = input.getBody();
			// Exceptions from parsing the body or reading a field in this block all become 400
			// carrying the exception's message.
			try {
				JsonMapper mapper = new JsonMapper(requestData);
				Map<String, String> event = mapper.map();

				// A missing field is reported by its name alone, for example
				// {"Error":"ProductWebpage"}.
				if (!event.containsKey(PARAM_PRODUCTCODE))
					return externalErrorResponse(ERR_CODE_BAD_REQUEST, PARAM_PRODUCTCODE);
				iProductCode = event.get(PARAM_PRODUCTCODE).toString().trim();
				if (!event.containsKey(PARAM_PRODUCTWEBPAGE))
					return externalErrorResponse(ERR_CODE_BAD_REQUEST, PARAM_PRODUCTWEBPAGE);
				iNewProductWebpage = event.get(PARAM_PRODUCTWEBPAGE).toString().trim();
				// For example, a 2001-character webpage is refused, and so is a code " 0A1 " that
				// trims to length 3. Only the code goes through the hex check; the webpage's
				// content is not checked.
				if (iProductCode.length() != LEN_PRODUCTCODE || iNewProductWebpage.length() > LEN_PRODUCTWEBPAGE)
					return externalErrorResponse(ERR_CODE_BAD_REQUEST, "Incorrect paramter length");
				if (!Utilities.isHexadecimal(iProductCode))
					return externalErrorResponse(ERR_CODE_BAD_REQUEST, "Incorrect paramter values");

			} catch (Exception ex) {
				return externalErrorResponse(ERR_CODE_BAD_REQUEST, ex.getMessage());
			}

			// This is matched against the stored ProductType in the condition, so only type "1"
			// records can be updated here.
			final String ProductType = "1";
			final Table table = dynamoDb.getTable("Product");
			// ProductCode alone is the key, so ownership rests on the condition: ProductWebpage
			// must already exist, ProductType must equal "1" and UserID must equal the caller. A
			// record owned by "IFX" matches only a caller named "IFX".
			final UpdateItemSpec updateItemSpec = new UpdateItemSpec().withPrimaryKey("ProductCode", iProductCode)
					.withUpdateExpression("set #ProductWebpage = :val1")
					.withConditionExpression(
							"attribute_exists(ProductWebpage) AND #ProductType = :val2 AND #UserID = :val3")
					.withNameMap(new NameMap().with("#ProductWebpage", "ProductWebpage")
							.with("#ProductType", "ProductType").with("#UserID", "UserID"))
					.withValueMap(new ValueMap().withString(":val1", iNewProductWebpage)
							.withString(":val2", ProductType).withString(":val3", iUser))
					.withReturnValues(ReturnValue.ALL_NEW);

			// When the condition fails, updateItem throws. That exception and any other DynamoDB
			// error are both reported as 500 "Failed". With ALL_NEW a successful update returns
			// the new record, so a null item is treated as failure.
			try {
				UpdateItemOutcome outcome = table.updateItem(updateItemSpec);
				if (outcome == null || outcome.getItem() == null)
					return externalErrorResponse(ERR_CODE_INTERNAL_SERVER_ERROR, "Failed");
			} catch (Exception ex) {
				return externalErrorResponse(ERR_CODE_INTERNAL_SERVER_ERROR, "Failed");
			}

			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/json");
			// The new record is not returned; success is signalled by status alone.
			return new GatewayResponse("", headers, CODE_OK);
		} else
			return externalErrorResponse(ERR_CODE_METHOD_NOT_SUPPORTED, ERR_METHOD_NOT_SUPPORTED);
	}

	/**
	 * The message is escaped with JsonStringEncoder before wrapping, so a"b yields
	 * {"Error":"a\"b"}. A null message yields {}.
	 */
	private GatewayResponse externalErrorResponse(int httpStatusCode, String message) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");

		String response = "";
		if (message != null)
			response += "\"Error\":\"" + new String(JsonStringEncoder.getInstance().quoteAsString(message)) + "\"";
		response = "{" + response + "}";

		return new GatewayResponse(response, headers, httpStatusCode);
	}
}
