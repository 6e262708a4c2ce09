/*
 * Replaces the KeyValue of one record in the DynamoDB "Keystore" table on an authenticated POST. A
 * request moves through a method check (405), caller lookup from the authorizer's "username" claim
 * (403), body parsing and validation (400), then one conditional UpdateItem keyed by KeyLabel (500
 * on any failure). Success answers 200 with an empty body. The write condition lets it change only
 * an existing record of KeyType "1" owned by the caller. Every error body is built by
 * externalErrorResponse, which JSON-escapes the message.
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

public class UpdateKeyHandler implements RequestHandler<APIGatewayProxyRequestEvent, Object> {
    /**
     * These name environment variables read once, when the client is first built. The region must
     * be a name Regions.fromName accepts, and the endpoint override may be unset.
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
    public static final String PARAM_KEYLABEL = "KeyLabel";
    public static final String PARAM_KEYVALUE = "KeyValue";
	/**
	 * Both lengths are compared after trimming: KeyLabel must be exactly 4 characters and KeyValue
	 * exactly 32.
	 */
	public static final int LEN_KEYLABEL = 4;
	public static final int LEN_KEYVALUE = 32;	
	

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
		// The method is compared case-sensitively, so a null method, "post" or any other verb gets
		// 405.
		if (input.getHttpMethod() != null && input.getHttpMethod().equals(METHOD_POST)) {
			String iKeyLabel = "";
			String iUser = "";
			String iNewKeyVal = "";
			// Claims must arrive as a LinkedHashMap under "claims". Anything else, a missing
			// username or an empty one leaves iUser empty.
			if(input.getRequestContext().getAuthorizer()!= null && input.getRequestContext().getAuthorizer().containsKey("claims"))
			{
				Object AuthClaim= input.getRequestContext().getAuthorizer().get("claims");
				if (AuthClaim instanceof LinkedHashMap) 
				{
					@SuppressWarnings({ "unchecked" })
					LinkedHashMap<String,String> authClaimMap = (LinkedHashMap<String,String>) AuthClaim;
					if(authClaimMap.containsKey("username"))
						iUser = authClaimMap.get("username");
				}
			}
			if(iUser.isEmpty())
				return externalErrorResponse(ERR_CODE_UNAUTHORIZED,ERR_UNAUTH);
			
        	String requestData = input.getBody();
            // Any exception thrown while parsing or reading fields in this block becomes a 400
            // carrying that exception's message.
            try {
				JsonMapper mapper = new JsonMapper(requestData);
				Map<String,String> event = mapper.map();
				
				// A missing field is reported by name alone, for example {"Error":"KeyLabel"} with
				// status 400.
				if(!event.containsKey(PARAM_KEYLABEL))
					return externalErrorResponse(ERR_CODE_BAD_REQUEST,PARAM_KEYLABEL);
				iKeyLabel = event.get(PARAM_KEYLABEL).toString().trim();
				if(!event.containsKey(PARAM_KEYVALUE))
					return externalErrorResponse(ERR_CODE_BAD_REQUEST,PARAM_KEYVALUE);
				iNewKeyVal = event.get(PARAM_KEYVALUE).toString().trim();
				// Length is tested before the hex check. For example, " 0A1F " trims to "0A1F" and
				// passes, while "0A1F2" has length 5 and is refused without reaching Utilities.
				if(iKeyLabel.length() != LEN_KEYLABEL || iNewKeyVal.length() != LEN_KEYVALUE)
					return externalErrorResponse(ERR_CODE_BAD_REQUEST,"Incorrect paramter length");
				if(!Utilities.isHexadecimal(iKeyLabel) || !Utilities.isHexadecimal(iNewKeyVal))
					return externalErrorResponse(ERR_CODE_BAD_REQUEST,"Incorrect paramter values");
            	        	
            }catch(Exception ex) {
				return externalErrorResponse(ERR_CODE_BAD_REQUEST,ex.getMessage());
            }
            
    		// This is compared with the stored KeyType in the condition below, so records of any
    		// other type cannot be changed through this handler.
    		final String KeyType="1";
    		final Table table = dynamoDb.getTable("Keystore");
        	// Only KeyLabel forms the key, so ownership is enforced by the condition: the record
        	// must already hold KeyValue, have KeyType "1" and have UserID equal to the caller.
        	// Records owned by "IFX" therefore match only a caller whose username is "IFX".
        	final UpdateItemSpec updateItemSpec = new UpdateItemSpec().withPrimaryKey("KeyLabel", iKeyLabel)
        	        .withUpdateExpression("set #KeyValue = :val1")
        	        .withConditionExpression("attribute_exists(KeyValue) AND #KeyType = :val2 AND #UserID = :val3")
        	        .withNameMap(new NameMap().with("#KeyValue", "KeyValue").with("#KeyType", "KeyType").with("#UserID", "UserID"))
        	        .withValueMap(new ValueMap().withString(":val1", iNewKeyVal).withString(":val2", KeyType).withString(":val3", iUser))
        	        .withReturnValues(ReturnValue.ALL_NEW);

        	// A failed condition, such as an unknown label, another owner or another type, makes
        	// updateItem throw. It is caught here, so the client sees the same 500 "Failed" as for
        	// any other DynamoDB error. ALL_NEW returns the updated record, so a null item also
        	// counts as failure.
        	try {
        		UpdateItemOutcome outcome =  table.updateItem(updateItemSpec);
        		if(outcome == null || outcome.getItem() == null) return externalErrorResponse(ERR_CODE_INTERNAL_SERVER_ERROR,"Failed");	
        	}
        	catch(Exception ex)
        	{
				return externalErrorResponse(ERR_CODE_INTERNAL_SERVER_ERROR,"Failed");
        	}
        	
			Map<String,String> headers = new HashMap<String,String>();
	        headers.put("Content-Type", "application/json");			
			// The updated record is not sent back; success carries an empty body.
			return new GatewayResponse("",headers,CODE_OK);
		}
        else
			return externalErrorResponse(ERR_CODE_METHOD_NOT_SUPPORTED,ERR_METHOD_NOT_SUPPORTED);
    }

	/**
	 * Jackson's JsonStringEncoder escapes the message, so exception text stays valid JSON. For
	 * example, a"b becomes {"Error":"a\"b"}, and a null message gives {}.
	 */
	private GatewayResponse externalErrorResponse(int httpStatusCode, String message) 
    {
		Map<String,String> headers = new HashMap<String,String>();
        headers.put("Content-Type", "application/json");
		
    	String response = "";
    	if(message != null)
    		response += "\"Error\":\"" + new String(JsonStringEncoder.getInstance().quoteAsString(message)) + "\"";
    	response = "{" + response +"}";
    	
	    return new GatewayResponse(response,headers,httpStatusCode);
    }

}
