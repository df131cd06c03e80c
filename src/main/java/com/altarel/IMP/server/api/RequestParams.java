/*
 * Reads an HTTP request's parameters into typed fields once, at construction, and supplies
 * value-based equality and hashing over those fields. Each numeric or boolean field is set only
 * when its parameter name is present, so an absent one keeps the Java default. Version is the
 * exception and falls back to 1. Because equals and hashCode cover the same fields, two instances
 * built from requests with the same values compare equal and hash alike.
 */
package com.altarel.IMP.server.api;

import android.util.Log;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class RequestParams {
	
    /**
     * Stays 0 when the request has no since parameter or its value is not a valid long.
     */
    private long since;
    private String status;
    private String sort;
    private String results;
    private boolean detail;
    private int start;
    private int count;
    private String type;
    /**
     * Defaults to 1 both when v is absent and when it fails to parse as a double.
     */
    private double version;
    private String profile;
    private String deliveryType;
    private String timeFormat;
    private List<String> parameterNames;
    
    public RequestParams(HttpServletRequest request){
            // The names are copied into a list so each optional parameter can be tested for
            // presence with contains before its value is parsed.
            List<String> parameterList = Collections.list(request.getParameterNames());
         
            type = request.getParameter("type");
           
            // Presence is checked by name, so since= with an empty value counts as present, fails
            // Long.parseLong, is logged and becomes 0.
            if(parameterList.contains("since")) {
                try {
                    since = Long.parseLong(request.getParameter("since"));
                } catch (Exception e) {
                    Log.e("MEDIA SERVER", e.getMessage(), e);
                    since = 0;
                }
            }  
           
            // String parameters are stored as given, or null when absent, with no validation.
            status = request.getParameter("status");
            sort = request.getParameter("sort");
            results = request.getParameter("results"); 
           
            if(parameterList.contains("detail")) {
                try {
                    detail = Boolean.parseBoolean(request.getParameter("detail"));
                } catch (Exception e) {
                    Log.e("MEDIA SERVER", e.getMessage(), e);
                    detail = false;
                }
            }           
           
            // Example: start=20 gives 20, start=x logs the parse error and gives 0, and no start
            // leaves the default 0; count behaves the same way.
            if(parameterList.contains("start")) {
                try {
                    start = Integer.parseInt(request.getParameter("start"));
                } catch (Exception e) {
                    Log.e("MEDIA SERVER", e.getMessage(), e);
                    start = 0;
                }
            }           
           
            if(parameterList.contains("count")) {
                try {
                    count = Integer.parseInt(request.getParameter("count"));                    
                } catch (Exception e) {
                    Log.e("MEDIA SERVER", e.getMessage(), e);
                    count = 0;
                }
            }
           
            // Example: v=2.5 gives 2.5, while v=abc or no v at all gives 1.
            if(parameterList.contains("v")) {
                try {
                    version = Double.parseDouble(request.getParameter("v"));
                } catch (Exception e) {
                    Log.e("MEDIA SERVER", e.getMessage(), e);
                    version = 1;
                }
            } else {
                version = 1;
            }

            profile = request.getParameter("profile");
            deliveryType = request.getParameter("delivery_type");
            timeFormat = request.getParameter("time_format");
    }

    @Override
    public int hashCode() {
        // Combines each field with the multiply-by-31 scheme: a null adds 0, the boolean adds 1231
        // or 1237, and the long is folded to an int by XOR of its upper and lower 32 bits.
        final int prime = 31;
        int result = 1;
        result = prime * result + count;
        result = prime * result
                + ((deliveryType == null) ? 0 : deliveryType.hashCode());
        result = prime * result + (detail ? 1231 : 1237);
        result = prime * result
                + ((parameterNames == null) ? 0 : parameterNames.hashCode());
        result = prime * result + ((profile == null) ? 0 : profile.hashCode());
        result = prime * result + ((results == null) ? 0 : results.hashCode());
        result = prime * result + (int) (since ^ (since >>> 32));
        result = prime * result + ((sort == null) ? 0 : sort.hashCode());
        result = prime * result + start;
        result = prime * result + ((status == null) ? 0 : status.hashCode());
        result = prime * result
                + ((timeFormat == null) ? 0 : timeFormat.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        long temp;
        // The double is hashed through its raw bits, matching the bitwise comparison in equals.
        temp = Double.doubleToLongBits(version);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means a subclass instance never equals a RequestParams, which
        // keeps equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        RequestParams other = (RequestParams) obj;
        if (count != other.count)
            return false;
        // Null-safe comparison: two nulls are equal, but a null and a value are not.
        if (deliveryType == null) {
            if (other.deliveryType != null)
                return false;
        } else if (!deliveryType.equals(other.deliveryType))
            return false;
        if (detail != other.detail)
            return false;
        if (parameterNames == null) {
            if (other.parameterNames != null)
                return false;
        } else if (!parameterNames.equals(other.parameterNames))
            return false;
        if (profile == null) {
            if (other.profile != null)
                return false;
        } else if (!profile.equals(other.profile))
            return false;
        if (results == null) {
            if (other.results != null)
                return false;
        } else if (!results.equals(other.results))
            return false;
        if (since != other.since)
            return false;
        if (sort == null) {
            if (other.sort != null)
                return false;
        } else if (!sort.equals(other.sort))
            return false;
        if (start != other.start)
            return false;
        if (status == null) {
            if (other.status != null)
                return false;
        } else if (!status.equals(other.status))
            return false;
        if (timeFormat == null) {
            if (other.timeFormat != null)
                return false;
        } else if (!timeFormat.equals(other.timeFormat))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        // Comparing raw bits rather than using == makes NaN equal to NaN and tells 0.0 apart from
        // -0.0, consistent with hashCode.
        if (Double.doubleToLongBits(version) != Double
                .doubleToLongBits(other.version))
            return false;
        return true;
    }
	

 }
