/*
 * Takes four strings and keeps none of them; instances hold no data.
 */
package app.movies.model;

public class RequestParams {


    public RequestParams(String param1, String param2, String param3, String param4) {
    }
}
