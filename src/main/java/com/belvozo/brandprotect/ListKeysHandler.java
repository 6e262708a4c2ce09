/*
 * Lists key records for an authenticated API Gateway caller from the DynamoDB "Keystore" table,
 * read through its "UserID-index". The caller is the "username" claim the authorizer puts in the
 * request context, and a request without one gets 403. Two queries on the same index run one after
 * the other: first for the fixed owner "IFX", then for the caller. Their items are joined into one
 * JSON array and returned with status 200. The DynamoDB client is made once per handler instance
 * and reused by later calls.
 */
package com.belvozo.brandprotect;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.ItemCollection;
import com.amazonaws.services.dynamodbv2.document.QueryOutcome;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.spec.QuerySpec;
import com.amazonaws.services.dynamodbv2.document.utils.ValueMap;
import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListKeysHandler implements RequestHandler<APIGatewayProxyRequestEvent, Object> {
    /**
     * These name environment variables that are read only when the client is first built. The
     * region variable must hold a name Regions.fromName accepts, and the endpoint variable may be
     * unset.
     */
    private static final String REGION_TAG = "DB_AWS_REGION";
    private static final String ENDPOINT_TAG = "DB_AWS_ENDPOINT";
    // Built on the first call and kept: Lambda reuses this handler for a container's later calls.
    private AmazonDynamoDBClient dbClient;
	public static final int ERR_CODE_UNAUTHORIZED = 403;
	public static final int CODE_OK = 200;	
	public static final String ERR_UNAUTH = "Unauthorized";

    @Override
    public Object handleRequest(final APIGatewayProxyRequestEvent input, final Context context) {
        // The environment is read once per instance, so later changes to these variables reach
        // only new containers.
        if (dbClient == null) {
            final AmazonDynamoDBClient client = new AmazonDynamoDBClient(); 
            client.setRegion(Region.getRegion(Regions.fromName(System.getenv(REGION_TAG)))); 
            if (System.getenv(ENDPOINT_TAG) != null)
                client.setEndpoint(System.getenv(ENDPOINT_TAG));
            dbClient = client;
        }

		final DynamoDB dynamoDb = new DynamoDB(dbClient);
		String User = "";
		String IFX = "IFX";
		// Claims are expected as a LinkedHashMap under "claims". A missing authorizer, missing
		// claims, another map type, a missing username or an empty one all leave User empty and
		// lead to the 403 below.
		if(input.getRequestContext().getAuthorizer()!= null && input.getRequestContext().getAuthorizer().containsKey("claims"))
		{
			Object AuthClaim= input.getRequestContext().getAuthorizer().get("claims");
			if (AuthClaim instanceof LinkedHashMap) 
			{
				@SuppressWarnings({ "unchecked" })
				LinkedHashMap<String,String> authClaimMap = (LinkedHashMap<String,String>) AuthClaim;
				if(authClaimMap.containsKey("username"))
					User = authClaimMap.get("username");
			}
		}
		if(User.isEmpty())
			return externalErrorResponse(ERR_CODE_UNAUTHORIZED,ERR_UNAUTH);
						
		final Table table = dynamoDb.getTable("Keystore");
		// The two specs differ only in the bound UserID. The projection includes KeyValue, so each
		// returned record carries its key value.
		final QuerySpec spec1 = new QuerySpec()
			.withKeyConditionExpression("UserID = :UserID")
			.withValueMap(new ValueMap()
				.withString(":UserID", IFX))
			.withProjectionExpression("KeyLabel, KeyType, KeyAlgoID, KeyValue");

		final QuerySpec spec2 = new QuerySpec()
			.withKeyConditionExpression("UserID = :UserID")
			.withValueMap(new ValueMap()
				.withString(":UserID", User))
			.withProjectionExpression("KeyLabel, KeyType, KeyAlgoID, KeyValue");
		
		// Results are neither merged nor de-duplicated. They are concatenated in query order, so
		// the shared items come first.
		ItemCollection<QueryOutcome> items1 = table.getIndex("UserID-index").query(spec1);
		ItemCollection<QueryOutcome> items2 = table.getIndex("UserID-index").query(spec2);
        Iterator<Item> iterator1 = items1.iterator();
        Item item = null;
        List<String> jsonItems = new ArrayList<String>();
        String response = "";
		// Shared items are added before the caller's. A caller whose username is "IFX" gets every
		// item twice. Each item is logged without its secret KeyValue, once its JSON is taken.
		while (iterator1.hasNext()) {
			item = iterator1.next();
			jsonItems.add(item.toJSON());
			System.out.println(item.removeAttribute("KeyValue").toJSONPretty());
		}
		Iterator<Item> iterator2 = items2.iterator();
		item = null;
		while (iterator2.hasNext()) {
			item = iterator2.next();
			jsonItems.add(item.toJSON());
			System.out.println(item.removeAttribute("KeyValue").toJSONPretty());
		}
		
		
		// With no items this yields "[]". With two it yields "[" + first + "," + second + "]",
		// since each element is already a JSON object.
		response = "[" + String.join(",", jsonItems) + "]";
		Map<String,String> headers = new HashMap<String,String>();
        headers.put("Content-Type", "application/json");
		return new GatewayResponse(response,headers,CODE_OK);
    }

	/**
	 * Builds {"Error":"<message>"}, or {} when message is null, with the given status and a JSON
	 * content type. The message is inserted unescaped; its only caller passes ERR_UNAUTH.
	 */
	private GatewayResponse externalErrorResponse(int httpStatusCode, String message) 
    {
		Map<String,String> headers = new HashMap<String,String>();
        headers.put("Content-Type", "application/json");
    	String response = "";
    	if(message != null)
    		response += "\"Error\":\"" + message + "\"";
    	response = "{" + response +"}";
	    return new GatewayResponse(response,headers,httpStatusCode);
    }
}
