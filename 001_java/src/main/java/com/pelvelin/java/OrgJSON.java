/*
 * Demonstrates the org.json API: builds an object with four keys, tests emptiness and key
 * presence, stores a two-element array inside the object, and reads that array back by key. Each
 * stage prints its result with an indent of 4.
 */
package com.pelvelin.java;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrgJSON {
    public static void main(String[] args) {
        /**
         * Operation of JAVA object
         */
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("name", "org.json");
        // Dotted keys are stored as plain key strings, not as nested paths.
        jsonObject.put("max.score", 100);
        jsonObject.put("min.score", 50);
        jsonObject.put("nickname", "json");
        System.out.println(jsonObject.toString(4));

        boolean isEmpty = jsonObject.isEmpty();
        // isNull is false for max.score, which holds 100, and true for avg.score, which was never
        // put, so absent keys also count as null.
        boolean isMaxScoreNull = jsonObject.isNull("max.score");
        boolean isAvgScoreNull = jsonObject.isNull("avg.score");
        System.out.println("is empty?: " + (isEmpty ? "yes" : "no"));
        System.out.println("is max.score null?: " + (isMaxScoreNull ? "yes" : "no"));
        System.out.println("is avg.score null?: " + (isAvgScoreNull ? "yes" : "no"));

        /**
         * JSONArray
         */
        JSONArray jsonArray = new JSONArray();
        // put with an index sets that position, giving an array of exactly two strings.
        jsonArray.put(0, "jsonArray first value");
        jsonArray.put(1, "jsonArray second value");
        jsonObject.put("jsonArray", jsonArray);
        System.out.println(jsonArray.toString(4));
        System.out.println(jsonObject.toString(4));

        /**
         * Read the JSONArray back from the JSONObject
         */
        jsonArray = jsonObject.getJSONArray("jsonArray");
        System.out.println(jsonArray.toString(4));
    }
}
