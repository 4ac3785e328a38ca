/*
 * Turns a JSON response message into the public fields below. init parses the text with Gson into
 * a JsonObject and copies each known key that is present. It fills fromUser and callID from
 * fallback keys and rejects a message that has no recipient. Absent keys leave the field defaults:
 * -1 for the numbers and null for the rest. getUserIdentifier then keys the response by recipient
 * and device.
 */
package com.elvalio.common.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.elvalio.common.error.KeyNotFoundException;
import com.elvalio.common.util.TextUtils;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class ResponseDTO {
    static Logger logger = LoggerFactory.getLogger("RequestDTO");

    public String uid;
    public String fromUser;
    public String toUser;
    public String callID;
    public String imei;
    /**
     * -1 marks that the message carried no rType (or, below, no sts) key.
     */
    public int rType = -1;
    public int status = -1;
    public JsonObject jsonData = null;


    public UserIdentifier getUserIdentifier(){
        return new UserIdentifier(toUser, imei);
    }

    public void init(final String data) throws KeyNotFoundException, JsonSyntaxException {
        try {
            jsonData = new Gson().fromJson(data, JsonObject.class);
            // An empty message parses to null: it has no keys, toUser included.
            if(jsonData == null){
                throw new KeyNotFoundException("toUser is not found in response message!!");
            }

            if(jsonData.has("rType")){
                rType = jsonData.get("rType").getAsInt();
            }
            if(jsonData.has("sts")){
                status = jsonData.get("sts").getAsInt();
            }
            if(jsonData.has("from")){
                fromUser = jsonData.get("from").getAsString();
            }
            if(jsonData.has("uid")){
                uid = jsonData.get("uid").getAsString();
            }

            // uid stands in for a missing or empty "from", so {"uid":"a","to":"b"} yields fromUser
            // "a"; uid must therefore be read before this check.
            if((fromUser == null || fromUser.isEmpty()) && uid != null){
                fromUser = uid;
            }

            if(jsonData.has("to")){
                toUser = jsonData.get("to").getAsString();
            }
            if(jsonData.has("imei")){
                imei = jsonData.get("imei").getAsString();
            }

            if(jsonData.has("cid")){
                callID = jsonData.get("cid").getAsString();
            }
            // msgId is used only when cid is absent or empty.
            if( (callID == null || callID.length() == 0) && jsonData.has("msgId")){
                callID = jsonData.get("msgId").getAsString();
            }

            // The recipient check comes last, so every other field is already filled even when
            // this throws.
            if(TextUtils.isEmpty(toUser)){
                throw new KeyNotFoundException("toUser is not found in response message!!");
            }
        } catch (JsonSyntaxException ee) {
            logger.error("Exception at parsing message:", ee);
            throw ee;
        }
    }
}
