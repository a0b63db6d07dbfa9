/*
 * Turns JSON bodies from the entitlement service into response objects, using two styles. For
 * entitlement, register-device and entitlement-details responses, it walks tokens with a
 * JsonParser from the injected JsonFactory, matching known field names and skipping unknown ones
 * with a warning. For preview, offers, content visibility, project info and error responses, it
 * reads a tree through its own ObjectMapper and pulls values with path(), so missing keys give
 * null, false or 0 instead of failing. Most methods finish with throwIfMissingFields or their own
 * checks, which throw IOException when required values are absent. The streaming methods need
 * _jsonFactory injected first; the tree methods do not use it.
 */
package com.adobe.dpspubs.inspire.entitlement;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EntitlementParser {

    /**
     * Field injection happens after construction, so this is null until the injector has run; only
     * the three streaming parse methods read it.
     */
    @Inject
    JsonFactory _jsonFactory;

    private ObjectMapper _objectMapper;

    @Inject
    public EntitlementParser() {
        _objectMapper = new ObjectMapper();
    }

    /**
     * Expects the body to be a single JSON object. It throws IOException when the JSON is
     * malformed or the device ticket is missing or empty.
     */
    public EntitlementResponse parseEntitlementResponse(InputStream in) throws IOException {
        EntitlementResponse entitlementResponse = new EntitlementResponse();
        JsonParser jp = null;
        try {
            jp = _jsonFactory.createParser(in);
            // Moves onto the root START_OBJECT, so the loop's first nextToken lands on the first
            // field name.
            jp.nextToken();
            while (jp.nextToken() != JsonToken.END_OBJECT) {
            	String fieldName = jp.getCurrentName();
            	// Steps from the field name to its value, so getText reads the value and
            	// skipChildren sees the start of any nested structure.
            	jp.nextToken();
            	if ("deviceTicket".equals(fieldName)) {
            		entitlementResponse.deviceTicket = jp.getText();
            	} else if ("associatedDevices".equals(fieldName)) {
            		// The first nextToken goes past START_ARRAY. Each device object is consumed
            		// through its END_OBJECT, and the loop stops at the array's END_ARRAY.
            		while (jp.nextToken() == JsonToken.START_OBJECT) {
            			entitlementResponse.associatedDevices.add(parseAssociatedDevice(jp));
            		}
            	} else {
            		DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement response field '%s'.", fieldName);
            		// For scalar values this does nothing. For an object or array it jumps to the
            		// matching end token, so the outer loop resumes at the next field.
            		jp.skipChildren();
            	}
            }
            throwIfMissingFields(entitlementResponse);
        } finally {
            if (jp != null) {
                try {
                    // Close failures are swallowed so that they cannot replace the exception from
                    // parsing or the returned result.
                    jp.close();
                } catch (IOException ignored) {}
            }
        }
        
        return entitlementResponse;
    }

    /**
     * Walks tokens the same way as parseEntitlementResponse, but keeps only deviceTicket and
     * deviceId. Both must be non-empty, or throwIfMissingFields throws.
     */
    public RegisterDeviceResponse parseRegisterDeviceResponse(InputStream in) throws IOException {
        RegisterDeviceResponse deviceResponse = new RegisterDeviceResponse();
        JsonParser jp = null;
        try {
            jp = _jsonFactory.createParser(in);
            jp.nextToken();
            while (jp.nextToken() != JsonToken.END_OBJECT) {
            	String fieldName = jp.getCurrentName();
            	jp.nextToken();
            	if ("deviceTicket".equals(fieldName)) {
            		deviceResponse.deviceTicket = jp.getText();
            	} else if ("deviceId".equals(fieldName)) {
            		deviceResponse.deviceId = jp.getText();
            	} else {
            		DpsLog.w(DpsLogCategory.PARSING, "Unrecognized register device response field '%s'.", fieldName);
            		jp.skipChildren();
            	}
            }
            throwIfMissingFields(deviceResponse);
        } finally {
            if (jp != null) {
                try {
                    jp.close();
                } catch (Exception ignored) {}
            }
        }
        
        return deviceResponse;
    }
    
    /**
     * The body arrives as a String rather than a stream because the whole text is kept later as
     * each entitlement's accessTicket.
     */
    public EntitlementDetailsResponse parseEntitlementDetailsResponse(String responseBody, String signature, String signingKeyId) throws IOException
    {
        EntitlementDetailsResponse entitlementsResponse = new EntitlementDetailsResponse();
        // Taken once before parsing, so every entitlement in one response carries the same
        // timestamp.
        long curTime = System.currentTimeMillis();
        JsonParser jp = null;
        try {
            // -1 marks "not seen". If the body has no duration, or has a negative one, the check
            // after the loop throws "No duration".
            long duration = -1;
            jp = _jsonFactory.createParser(responseBody);
            jp.nextToken();          
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken();
                if ("deviceTicket".equals(fieldName)) {
                    entitlementsResponse.deviceTicket = jp.getText();
                } else if ("associatedDevices".equals(fieldName)) {
                    while (jp.nextToken() == JsonToken.START_OBJECT) {
                        entitlementsResponse.associatedDevices.add(parseAssociatedDevice(jp));
                    }
                } else if ("entitlements".equals(fieldName)) {
                    while (jp.nextToken() == JsonToken.START_OBJECT) {
                        entitlementsResponse.entitlements.add(parseEntitlement(jp));
                    }
                } else if ("duration".equals(fieldName)) {
                    // Jackson's getLongValue throws a parse exception, an IOException, when the
                    // value is not numeric.
                    duration = jp.getLongValue();
                } else  if ("expires".equals(fieldName)) {
                	// Known field that is skipped on purpose, without the warning unknown fields
                	// get.
                	jp.skipChildren();
                } else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement details response field '%s'.", fieldName);
                    jp.skipChildren();
                }
            }
            // These checks run only after the whole body has been read, so a valid body still
            // fails when the caller passes no signature or key ID.
            if (Strings.isNullOrEmpty(signature)) {
                throw new IOException("No signature");
            }
            if (Strings.isNullOrEmpty(signingKeyId)) {
                throw new IOException("No signingKeyId");
            }
            if (duration < 0) {
                throw new IOException("No duration");
            }
            throwIfMissingFields(entitlementsResponse);
            for (EntitlementDescriptor entitlement : entitlementsResponse.entitlements) {
                // Each entitlement keeps the full raw body, together with the signature and key ID
                // that came with it, and the shared duration and timestamp.
                entitlement.accessTicket = responseBody;
                entitlement.duration = duration;
                entitlement.timeStamp = curTime;
                entitlement.signature = signature;
                entitlement.signingKeyId = signingKeyId;
            }
        } finally {
            if (jp != null) {
                try {
                    jp.close();
                } catch (IOException ignored) {}
            }
        }
        return entitlementsResponse;
    }
    
    /**
     * Missing fields never throw here; path() yields a missing node whose textValue is null,
     * booleanValue false, and intValue and longValue 0.
     */
    public ArticlePreviewResponse parseArticlePreviewResponse(InputStream in) throws IOException
    {
    	ArticlePreviewResponse previewResponse = new ArticlePreviewResponse();
  
    	JsonNode root = _objectMapper.readTree(in);
    	
		previewResponse.deviceTicket = root.path("deviceTicket").textValue();
		previewResponse.associatedDevices = parseAssociatedDevices(root.path("associatedDevices"));

		JsonNode previewNode = root.path("previewInfo");
		// The metering fields are read only when enabled is true. Otherwise they keep whatever
		// ArticlePreviewResponse sets them to.
		previewResponse.enabled = previewNode.path("enabled").booleanValue();
		if(previewResponse.enabled)
		{
			previewResponse.period = previewNode.path("period").textValue();
			// intValue returns 0 for a non-numeric node, so a threshold sent as the string "5"
			// reads as 0.
			previewResponse.threshold = previewNode.path("threshold").intValue();
			previewResponse.nextPeriodStart = previewNode.path("nextPeriodStart").longValue();
			previewResponse.remainingPreviews = previewNode.path("remainingPreviews").intValue();
			// A missing consumedPreviews has no elements, so the loop does nothing. Non-text
			// elements add null.
			for(JsonNode node : previewNode.path("consumedPreviews"))
				previewResponse.consumedPreviews.add(node.textValue());
		}
  
    	throwIfMissingFields(previewResponse);
    	
        return previewResponse;
    }
    
    /**
     * Metadata must be parsed first, because it creates the offer list that parseOffers merges
     * into. For example, metadata {"a":{"isFree":true}} with offers
     * [{"type":"product","id":"a","label":"A"},{"type":"product","id":"b"}] gives offers a (free,
     * labelled A) and b, in that order.
     */
    public OffersResponse parseOffersResponse(InputStream in) throws IOException {
    	OffersResponse offersResponse = new OffersResponse();
    	JsonNode root = _objectMapper.readTree(in);
		offersResponse.deviceTicket = root.path("deviceTicket").textValue();
		offersResponse.associatedDevices = parseAssociatedDevices(root.path("associatedDevices"));
		offersResponse.offers = parseMetaData(root.path("metadata"));
		parseOffers(offersResponse.offers, root.path("offers"));
		return offersResponse;
	}
    
    public ContentVisibilityResponse parseContentVisibility(InputStream in) throws IOException {
    	ContentVisibilityResponse contentVisibilityResponse = new ContentVisibilityResponse();
    	
    	JsonNode root = _objectMapper.readTree(in);
    	
    	contentVisibilityResponse.deviceTicket = root.path("deviceTicket").textValue();
    	contentVisibilityResponse.associatedDevices = parseAssociatedDevices(root.path("associatedDevices"));
    	// asLong converts text such as "3600" to 3600 and yields 0 when duration is missing, so a
    	// missing duration passes the negative check below.
    	contentVisibilityResponse.duration = root.path("duration").asLong();
    	// The timestamp is the local clock at parse time, not a value from the body.
    	contentVisibilityResponse.timestamp = System.currentTimeMillis();
    	contentVisibilityResponse.hash = root.path("hash").textValue();
    	// Maps each key under "content" to its isVisible flag.
    	contentVisibilityResponse.contentVisibilityMap = parseContent(root.path("content"));
    	
    	if(contentVisibilityResponse.hash == null)
        {
        	throw new IOException("No hash");
        }
    	
    	if(contentVisibilityResponse.duration < 0)
        {
        	throw new IOException("Invalid duration");
        }
    	
    	throwIfMissingFields(contentVisibilityResponse);
    	
        return contentVisibilityResponse;
    }
    
    /**
     * Builds the project info from the tree, then attaches the raw body, signature and key ID, as
     * the entitlement-details parse does for each entitlement.
     */
    public ProjectInfoResponse parseProjectInfoResponse(String responseBody, String signature, String signingKeyId) throws IOException {
    	ProjectInfoResponse projectInfoResponse = new ProjectInfoResponse();

		JsonNode root = _objectMapper.readTree(responseBody);
		
		projectInfoResponse.deviceTicket = root.path("deviceTicket").textValue();
		projectInfoResponse.associatedDevices = parseAssociatedDevices(root.path("associatedDevices"));

		projectInfoResponse.recommendedIntegrator = root.path("authentication").path("recommendedIntegrator").textValue();
		// Keyed by the names under authentication.integrators; integrators that parseIntegrator
		// rejects are left out of the map.
		projectInfoResponse.integrators = parseIntegrators(root.path("authentication").path("integrators"));
		
		JsonNode previewNode = root.path("previewInfo");
		projectInfoResponse.metering.enabled = previewNode.path("enabled").booleanValue();
		if(projectInfoResponse.metering.enabled)
		{
			projectInfoResponse.metering.period = previewNode.path("period").textValue();
			projectInfoResponse.metering.threshold = previewNode.path("threshold").intValue();
			projectInfoResponse.metering.nextPeriodStart = previewNode.path("nextPeriodStart").longValue();
			projectInfoResponse.metering.remainingPreviews = previewNode.path("remainingPreviews").intValue();
			for(JsonNode node : previewNode.path("consumedPreviews"))
				projectInfoResponse.metering.consumedPreviews.add(node.textValue());
		}
		
		projectInfoResponse.accessTicket = responseBody;
		// longValue gives 0 when projectLevelAuthorization.duration is missing or not numeric, and
		// unlike the other parses there is no negative check.
		projectInfoResponse.duration = root.path("projectLevelAuthorization").path("duration").longValue();
		projectInfoResponse.timeStamp = System.currentTimeMillis();
		projectInfoResponse.signature = signature;
		projectInfoResponse.signingKeyId = signingKeyId;

        // These run after every field is set, so on failure the filled object is simply discarded.
        if (Strings.isNullOrEmpty(signature)) {
            throw new IOException("No signature in project info response");
        }
        if (Strings.isNullOrEmpty(signingKeyId)) {
            throw new IOException("No signingKeyId in project info response");
        }
    	
    	throwIfMissingFields(projectInfoResponse);
		
        return projectInfoResponse;
    }
    
    /**
     * Does no validation. Missing fields come back as 0 or null, so callers must handle an empty
     * ErrorResponse.
     */
    public ErrorResponse parseErrorResponse(InputStream in) throws IOException {
    	ErrorResponse errorResponse = new ErrorResponse();		
		JsonNode root = _objectMapper.readTree(in);		
		errorResponse.httpStatus = root.path("httpStatus").intValue();
		errorResponse.errorCode = root.path("errorCode").textValue();
		errorResponse.errorMessage = root.path("errorMessage").textValue();		
        return errorResponse;
	}

    /**
     * Called with the parser on one entitlement's START_OBJECT. It returns on that object's
     * END_OBJECT, so the caller's next nextToken moves to the next array element.
     */
    private EntitlementDescriptor parseEntitlement(JsonParser jp) throws IOException {
        EntitlementDescriptor entitlement = new EntitlementDescriptor();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
        	String fieldName = jp.getCurrentName();
        	jp.nextToken();
        	if ("productId".equals(fieldName)) {
        		entitlement.productId = jp.getText();
        	} else if ("sources".equals(fieldName)) {
        		entitlement.sources = new ArrayList<String>();
        		// Assumes sources is an array of scalars. Every token up to END_ARRAY is added as
        		// text, so a nested object or array would add its tokens too.
        		while (jp.nextToken() != JsonToken.END_ARRAY) {
        			entitlement.sources.add(jp.getText());
        		}
        	} else if ("subscriberInfo".equals(fieldName)) {
        		// Consumes the subscriberInfo object through its END_OBJECT, leaving the parser
        		// where this loop expects.
        		parseSubscriberInfo(jp, entitlement);
        	} else {
        		DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement field '%s'.", fieldName);
        		jp.skipChildren();
        	}
        }
        return entitlement;
    }
    
    /**
     * Fills the subscriber id and type straight into the entitlement instead of building a
     * separate object.
     */
    private void parseSubscriberInfo(JsonParser jp, EntitlementDescriptor entitlement) throws IOException {
    	while (jp.nextToken() != JsonToken.END_OBJECT) {
    		String fieldName = jp.getCurrentName();
    		jp.nextToken();
    		if ("id".equals(fieldName)) {
    			entitlement.subscriberId = jp.getText();
    		} else if ("type".equals(fieldName)) {
    			entitlement.subscriberType = jp.getText();
    		} else {
    			DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement field '%s'.", fieldName);
        		jp.skipChildren();
    		}    		
    	}    	
    }

    /**
     * Uses the same token contract as parseEntitlement: it starts on START_OBJECT and ends on the
     * matching END_OBJECT. Missing id or authToken stay null.
     */
    private EntitlementResponse.AssociatedDevice parseAssociatedDevice(JsonParser jp) throws IOException {
        EntitlementResponse.AssociatedDevice device = new EntitlementResponse.AssociatedDevice();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if ("id".equals(fieldName)) {
                device.id = jp.getText();
            } else if ("authToken".equals(fieldName)) {
                device.authToken = jp.getText();
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized associatedDevice field '%s'.", fieldName);
                jp.skipChildren();
            }
        }
        return device;
    }
    
    private Map<String, Integrator> parseIntegrators(JsonNode objectNode)
	{
		Map<String, Integrator> integrators = new HashMap<String, Integrator>();
		
		Iterator<Map.Entry<String, JsonNode>> it = objectNode.fields();
		while(it.hasNext())
		{
			Map.Entry<String, JsonNode> entry = it.next();
			Integrator integrator = parseIntegrator(entry.getValue());
			if(integrator != null)
				integrators.put(entry.getKey(), integrator);
		}

		return integrators;		
	}
	
    /**
     * Iterating a missing node yields nothing, so a response without associatedDevices gets an
     * empty list. Entries without id or authToken get null fields.
     */
    private List<EntitlementResponse.AssociatedDevice> parseAssociatedDevices(JsonNode arrayNode)
	{
		List<EntitlementResponse.AssociatedDevice> devices = new ArrayList<EntitlementResponse.AssociatedDevice>();

		for(JsonNode node : arrayNode)
		{
			EntitlementResponse.AssociatedDevice device = new EntitlementResponse.AssociatedDevice();
			device.id = node.path("id").textValue();
			device.authToken = node.path("authToken").textValue();
			devices.add(device);
		}

		return devices;		
	}
    
    /**
     * elements() yields the values of either an array or an object, so offers can arrive in either
     * shape. Each product entry is merged by id.
     */
    private void parseOffers(List<Offer> offers, JsonNode objectNode) {
    	if(offers == null) {
    		DpsLog.e(DpsLogCategory.PARSING, "offers is not initialized.");
    	} else {
			Iterator<JsonNode> iterator = objectNode.elements();
    		while(iterator.hasNext()) {
    			parseOffer(offers, iterator.next());
    		}
    	}
	}
	
	/**
	 * Creates one offer per key of the metadata object, with the key as its id.
	 */
	private List<Offer> parseMetaData(JsonNode objectNode) {
		List<Offer> offers = new ArrayList<Offer>();
		
		Iterator<Map.Entry<String, JsonNode>> it = objectNode.fields();
		while(it.hasNext()) {
			Map.Entry<String, JsonNode> entry = it.next();
			Offer offer = new Offer();
			offer.id = entry.getKey();
			parseMetadata(offer, entry.getValue());
			offers.add(offer);
		}

		return offers;
	}
	
	private void parseMetadata(Offer offer, JsonNode node) {
		// booleanValue is false for missing or non-boolean values, so an offer without metadata
		// flags is unavailable and not free.
		offer.isAvailable = node.path("isAvailable").booleanValue();
		offer.isFree = node.path("isFree").booleanValue();
	}
	
	/**
	 * Returns an integrator only when recommendedVersion is non-empty, has a non-null entry under
	 * versions, and is "2" or "3"; otherwise it returns null. For example,
	 * {"recommendedVersion":"3","versions":{"3":{"authentication":{"baseUrl":"u"}}}} gives version
	 * "3" with baseUrl "u".
	 */
	private Integrator parseIntegrator(JsonNode node)
	{
		
		Integrator integrator = null;
		
		String recommendedVersion = node.path("recommendedVersion").textValue();
		if(Strings.isNullOrEmpty(recommendedVersion))
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "No recommended integrator specified");
		}
		else if(!node.path("versions").hasNonNull(recommendedVersion))
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Recommended integrator version not found");
		}
		else
		{			
			integrator = new Integrator();
			integrator.id = node.path("id").textValue();
			integrator.bundleId = node.path("bundleId").textValue();
			integrator.version = recommendedVersion;
			
			JsonNode versionNode = node.path("versions").path(recommendedVersion);
			
			if("2".equals(recommendedVersion))
			{
				// For version 2, the account and password URLs come from the integrator node
				// itself, while the auth URL comes from the version entry.
				integrator.createAccountUrl = node.path("createAccountUrl").textValue();
				integrator.forgotPasswordUrl = node.path("forgotPasswordUrl").textValue();			
				integrator.serviceAuthUrl = versionNode.path("serviceAuthURL").textValue();				
			}			
			else if("3".equals(recommendedVersion))
				integrator.baseUrl = versionNode.path("authentication").path("baseUrl").textValue();

			else
				integrator = null;
		}
    	
    	return integrator;     	
	}
    
    private HashMap<String, Boolean> parseContent(JsonNode contentNode) {
		HashMap<String, Boolean> contentVisibilityMap = new HashMap<String, Boolean>();
		
		Iterator<Map.Entry<String, JsonNode>> it = contentNode.fields();
		
		while(it.hasNext())
		{
			Map.Entry<String, JsonNode> entry = it.next();
			String key = entry.getKey();
			// A missing or non-boolean isVisible becomes false, so such content counts as not
			// visible.
			Boolean value = entry.getValue().path("isVisible").booleanValue();
			contentVisibilityMap.put(key, value);	
		}
		
		return contentVisibilityMap;
	}
    
    private void parseOffer(List<Offer> offers, JsonNode node) {
    	// textValue() is null when type is missing or not text, and such entries are skipped. Only
    	// "product" entries are used.
    	if("product".equals(node.path("type").textValue())) {
			// An existing offer with this id, usually made from metadata, is updated in place;
			// otherwise a new one is appended.
			Offer offer = getOffer(offers, node.path("id").textValue());
			
			if(offer == null) {
				offer = new Offer();
				offer.id = node.path("id").textValue();
				offers.add(offer);
			}

			offer.label = node.path("label").textValue();
			offer.type = "product";
			offer.description = node.path("description").textValue();
		}
    }
    
    /**
     * Linear scan that returns the first offer whose id equals the given id, or null if none does.
     */
    private Offer getOffer(List<Offer> offers, String id) {
		Offer offer = null;
		
		for(Offer o : offers) {
			if(o.id.equals(id)) {
				offer = o;
				break;
			}
		}
		
		return offer;
	}
    
    /**
     * Checks only RegisterDeviceResponse and EntitlementResponse instances and does nothing for
     * other types. The two checks are separate ifs rather than else-if, and deviceId is tested
     * before deviceTicket, so when both are missing the message is "No deviceId".
     */
    private void throwIfMissingFields(Object response) throws IOException {
    	if(response instanceof RegisterDeviceResponse) {
    		if (Strings.isNullOrEmpty(((RegisterDeviceResponse) response).deviceId)) {
                throw new IOException("No deviceId");
            }
            if (Strings.isNullOrEmpty(((RegisterDeviceResponse) response).deviceTicket)) {
                throw new IOException("No deviceTicket");
            }
    	}
    	if(response instanceof EntitlementResponse) {
    		if (Strings.isNullOrEmpty(((EntitlementResponse) response).deviceTicket)) {
                throw new IOException("No deviceTicket");
            }
    	}
    }
}
