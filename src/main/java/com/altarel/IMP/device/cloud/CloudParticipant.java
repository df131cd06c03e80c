/*
 * Holds one share recipient and serializes it to the JSON object sent to the cloud. Flag bits
 * decide the delivery type, the id used, whether names are included and the "type" string, so
 * flags must be non-null because each bit test unboxes it.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.util.IMPUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudParticipant {
    private String rpcId;
    private String email;
    private Integer flags;
    private String id;
    private String deliveryType;
    private String firstName;
    private String lastName;
    
    public CloudParticipant(String email, Integer flags, String id)
    {
        this.email = email;
        this.flags = flags;
        this.id = id;
    }
    
    public CloudParticipant(String email, Integer flags, String id, String deliveryType)
    {
        this.email = email;
        this.flags = flags;
        this.id = id;
        this.deliveryType = deliveryType;
    }
    
    /**
     * Prefers the participant's cloud id. Without one, bit 0x200 selects phone delivery with the
     * MDN as the id, and otherwise email delivery with the email as the id. Independently, bit
     * 0x80 copies the first and last names.
     */
    public CloudParticipant(ShareParticipant participant)
    {
    	this.rpcId = participant.getUserId();
    	this.email = participant.getEmail();
    	this.flags = participant.getFlags();
    	
    	String participantId = participant.getCloudId();
    	
        if( participantId != null )
        {
        	 id = participantId;
        }
        else
        {
	        if ((flags & 0x200) != 0) 
	        {
	        	this.deliveryType = "phone";
	        	id = participant.getMdn();
	        } 
	        else 
	        {
	            this.deliveryType = "email";
            	this.id = this.email; 
	        }
	    }
        
        if ((flags & 0x80) != 0) 
        {
        	firstName = participant.getFirstName();
        	lastName = participant.getLastName();
        }
    }
    
    public Integer getFlags()
    {
        return this.flags;
    }
    
    public String getId()
    {
        return this.id;
    }
    
    public JSONObject toJson() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        // Email is omitted when null or empty; null names and a null or empty rpc id are also left
        // out below.
        if (IMPUtil.isNonEmpty(this.email)) {
            jsonObject.put("email", this.email);
        }
        jsonObject.put("type", getType());

        // Either bit 0x80 or bit 0x200 adds send_sms false along with any names that are set.
        if( ((flags & 0x80) != 0) || ((flags & 0x200) != 0 ) )
        {
            jsonObject.put("send_sms", false);
            if (this.firstName != null) {
                jsonObject.put("first_name", this.firstName);
            }
            if (this.lastName != null) {
                jsonObject.put("last_name", this.lastName);
            }
        }
        if (rpcId != null && rpcId.isEmpty() == false) {
            jsonObject.put("rpc_id", rpcId);
        }
        jsonObject.put("id", this.id);
        if( deliveryType != null )
        {
            jsonObject.put("delivery_type", deliveryType);
        }
        
        return jsonObject;
    }
    
    /**
     * Tests bits in a fixed priority and returns the first match, or null when none is set. Flags
     * 0x208 yields "phone" because 0x200 is tested before 0x8, while 0x600 yields "email" because
     * 0x400 is tested first.
     */
    public String getType()
    {
        String type = null;
        if ((flags & 0x400) != 0) {
            type = "email";
        }
        else if ((flags & 0x200) != 0) {
            type = "phone";
        }
        else if ((flags & 0x8) != 0) {
            type = "rpcloud";
        }
        else if ((flags & 0x4) != 0) {
            type = "email";
        }
        else if ((flags & 0x10) != 0) {
            type = "facebook";
        }
        else if ((flags & 0x20) != 0) {
            type = "twitter";
        }
        else if ((flags & 0x40) != 0) {
            type = "public";
        }        
        else if ((flags & 0x80) != 0) {
            type = "phone";
        }
    
        return type;
    }

}
