/*
 * Converts one poll JSON object into a list that holds a single HashMap of its fields, with the
 * answers stored as a nested list of per-answer maps. Missing optional fields become "", and
 * anonymous becomes "0". A missing id or owner_id, or any answer without an id, sends control to
 * the JSONException path, which logs the poll and returns an empty list.
 */
package com.vk.vkgrabber;

import com.vk.api.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PollParser {
	private static String pollIdKey="pollId";
	private static String ownerIdKey="ownerId"	;
	private static String createdKey="created";
	private static String questionKey="question";
	private static String votesKey="votes";
	private static String answerIdKey="answerId";
	private static String answersKey="answers"; 
	private static String answersIdKey="answersId"; 
	private static String answersTextKey="answersText";
	private static String answersVotesKey="answersVotes";
	private static String answersRateKey="answersRate";
	private static String anonymousKey="anonymous";
	/**
	 * Callers get either one map or none, so size() tells whether parsing succeeded. The list is
	 * created before the try, so the empty result is still returned after a failure.
	 */
	public static ArrayList parsePoll(JSONObject poll)
    {
		ArrayList pollHash = new ArrayList();
        String created = "",answer_id="",anonymous="0";
        ArrayList answers = new ArrayList();
        try
        {
        	String pollId = poll.getString("id");
            String ownerId = poll.getString("owner_id");
            if(poll.has("created"))
            	created = poll.getString("created");
            
            if(poll.has("answers")){
            	JSONArray ansArr = poll.getJSONArray("answers");
            	for(int j=0;j<ansArr.length();j++) {
                    String answersId = "",answersText="",answersVotes="",answersRate="";
                    JSONObject answer = ansArr.getJSONObject(j);
                    // The answer id is required: a single answer lacking it discards the whole
                    // poll, not just that answer.
                    answersId=answer.getString("id");
                    if(answer.has("text"))
                    	answersText = answer.getString("text");
                    if(answer.has("votes"))
                    	answersVotes = answer.getString("votes");
                    if(answer.has("rate"))
                    	answersRate = answer.getString("rate");
                    
                    HashMap answerRowHash = new HashMap();
                    answerRowHash.put(answersIdKey, answersId);
                    answerRowHash.put(answersTextKey,answersText);
                    answerRowHash.put(answersVotesKey, answersVotes);
                    answerRowHash.put(answersRateKey, answersRate);
                    
                    answers.add(answerRowHash);
                }
            }
            
            String question = poll.has("question")?poll.getString("question"):"";
            String votes = poll.has("votes")?poll.getString("votes"):"";
            if(poll.has("answer_id"))
            	answer_id = poll.getString("answer_id");
            if(poll.has("anonymous"))
            	anonymous = poll.getString("anonymous");
            
            // The poll map is assembled only after all reads succeed, so a failure never leaves a
            // partial entry in pollHash.
            HashMap pollRowHash = new HashMap();
            pollRowHash.put(pollIdKey, pollId);
            pollRowHash.put(ownerIdKey, ownerId);
            pollRowHash.put(createdKey,created);
            pollRowHash.put(answersKey, answers);
            pollRowHash.put(questionKey, question);
            pollRowHash.put(votesKey, votes);
            pollRowHash.put(answerIdKey, answer_id);
            pollRowHash.put(anonymousKey, anonymous);
            
            pollHash.add(pollRowHash);
        }catch(JSONException e){
        	// The full poll JSON is logged with the exception text, and the still-empty list is
        	// then returned.
        	ErrorLogger.logError(ErrorLogger.tagAlpgbi, e.toString(), poll.toString());
        }
        return pollHash;
    }
}
