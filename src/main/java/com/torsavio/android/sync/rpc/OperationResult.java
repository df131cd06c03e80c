package com.torsavio.android.sync.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class, containing operation result parameters, like result code and results or extras
  */
public class OperationResult implements Parcelable {
    /** Result not completed */
    public static final int RESULT_NOT_COMPLETED = 1;
    /** Result succeded */
    public static final int RESULT_SUCCEEDED = 0;
    /** Result cancelled */
    public static final int RESULT_CANCELLED = 2;
    /** Result failed */
    public static final int RESULT_FAILED = 3;

    /** Operation result code and error code */
    private int fCode;
    /** Data object, returned by operation. The type of the object depends on operation */
    private Object fData;
    /** Map of extras for the operation result */
    private Map<String, Object> fExtras;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeInt(fCode);
            dest.writeValue(fData);
            if (fExtras != null) {
                dest.writeInt(fExtras.size());
                final Iterator<Map.Entry<String, Object>> it = fExtras.entrySet().iterator();
                while (it.hasNext()) {
                    final Map.Entry<String, Object> e = it.next();
                    dest.writeString(e.getKey());
                    dest.writeValue(e.getValue());
                }
            } else {
                dest.writeInt(0);
            }
        } catch (Throwable t) {
        }
    }

    @SuppressWarnings("unchecked")
    public void readFromParcel(Parcel in) {
        try {
            fCode = in.readInt();
            fData = in.readValue(getClass().getClassLoader());

            fExtras = null;
            final int sz = in.readInt();
            if (sz > 0) {
                fExtras = new HashMap<String, Object>();
                for (int i=0; i<sz; i++) {
                    final String key = in.readString();
                    fExtras.put(key, in.readValue(getClass().getClassLoader()));
                }
            }
        } catch (Throwable t) {
        }
    }

    public static final Parcelable.Creator<OperationResult> CREATOR
            = new Parcelable.Creator<OperationResult>() {
        @Override
        public OperationResult createFromParcel(Parcel in) {
            final OperationResult res = new OperationResult();
            res.readFromParcel(in);
            return res;
        }

        @Override
        public OperationResult[] newArray(int size) {
            return new OperationResult[size];
        }
    };

    /**
     * Gets operation result code
     * @return Operation result code
     */
    public int getCode() {
        return fCode;
    }

    /**
     * Sets operation result code
     * @param code Operation result code
     */
    public void setCode(int code) {
        fCode = code;
    }

    /**
     * Gets operation result data object. The type of the data object depends on operation
     * @return Operation result data object
     */
    public Object getData() {
        return fData;
    }

    /**
     * Sets operation result data object
     * @param data Operation result data object
     */
    public void setData(Object data) {
        fData = data;
    }

    /**
     * Gets operation result extras object
     * @return Operation result extras object
     */
    public Map<String, Object> getExtras() {
        return fExtras;
    }

    /**
     * Sets operation result extras object
     * @param extras Operation result extras object
     */
    public void setExtras(Map<String, Object> extras) {
        fExtras = extras;
    }
}
