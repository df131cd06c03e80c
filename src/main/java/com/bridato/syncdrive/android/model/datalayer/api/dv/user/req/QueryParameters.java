/*
 * Serializable parameter holder with a list of branch Paths and a header string, plus a static
 * helper that turns blank values into null.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QueryParameters implements Serializable {
    private static final long serialVersionUID = -4742164670034827670L;
    /**
     * Starts as the empty string rather than null, just as the branch list starts as an empty
     * ArrayList.
     */
    String mHeaderXTrans = "";
    protected List<Path> mListOfBranches = new ArrayList<>();

    /**
     * Uses obj.toString(). Null, an empty string, or a string of only whitespace gives null.
     * Anything else comes back untrimmed, so " a " stays " a ".
     */
    public static String getStringValue(Object obj) {
        String str;
        if (obj == null) {
            return null;
        }
        String value = obj.toString();
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
            str = null;
        } else {
            str = value;
        }
        return str;
    }

    public List<Path> getListOfBranches() {
        return this.mListOfBranches;
    }

    public void setListOfBranches(List<Path> listOfBranches) {
        this.mListOfBranches = listOfBranches;
    }

    public String getHeaderXTrans() {
        return this.mHeaderXTrans;
    }

    public void setHeaderXTrans(String headerXTrans) {
        this.mHeaderXTrans = headerXTrans;
    }
}
