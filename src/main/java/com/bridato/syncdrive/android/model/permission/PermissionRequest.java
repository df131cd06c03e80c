/*
 * Describes a set of Android permissions to request together, with a request type, a title and a
 * message. It is Parcelable, so it can be written to a Parcel and read back. Builder collects
 * permissions without duplicates and creates instances, and toBuilder turns an instance back into
 * a Builder. Equality and hashing ignore the order of permissions because they compare sorted
 * copies.
 */
package com.bridato.syncdrive.android.model.permission;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionRequest implements Parcelable {

    /**
     * Stored as the array given to the constructor, so it may hold duplicates or any order when
     * built directly rather than through Builder.
     */
    private String[] permissions;
    private int requestType;
    private String title;
    private String message;

    public PermissionRequest(int requestType, String title,
                             String message, String... permissions) {
        this.requestType = requestType;
        this.title = title;
        this.message = message;
        this.permissions = permissions;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: int, title, message, then the
     * string array. Changing one side without the other misreads every later field.
     */
    public PermissionRequest(Parcel parcel) {
        requestType = parcel.readInt();
        title = parcel.readString();
        message = parcel.readString();
        permissions = parcel.createStringArray();
    }

    public final int getRequestType() {
        return requestType;
    }

    public final void setRequestType(final int requestType) {
        this.requestType = requestType;
    }

    public final String getTitle() {
        return title;
    }

    public final String getMessage() {
        return message;
    }

    public final String[] getPermissions() {
        return permissions;
    }

    /**
     * Goes through Builder, which drops duplicate permissions and keeps first-seen order, so [A,
     * A, B] comes back as [A, B].
     */
    public final Builder toBuilder() {
        return new Builder(requestType).addPermissions(permissions).setTitle(title).setMessage(message);
    }

    /**
     * Combines requestType, the hashes of the non-null title and message, and the hashes of the
     * sorted permissions. Requests whose permissions differ only in order therefore hash alike,
     * matching equals.
     */
    @Override
    public int hashCode() {
        List<Integer> hashList = new ArrayList<>();
        hashList.add(requestType);
        if (title != null) {
            hashList.add(title.hashCode());
        }
        if (message != null) {
            hashList.add(message.hashCode());
        }
        for (String s : getSortedPermissions()) {
            hashList.add(s.hashCode());
        }

        return Arrays.hashCode(hashList.toArray(new Integer[hashList.size()]));
    }

    /**
     * Permission order does not matter: {A, B} equals {B, A}, because both sides are compared as
     * sorted copies. Title and message use null-safe comparison.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof PermissionRequest && requestType == ((PermissionRequest)obj).requestType
                && objectsEqual(title, ((PermissionRequest) obj).title)
                && objectsEqual(message, ((PermissionRequest) obj).message)
                && Arrays.deepEquals(getSortedPermissions(),
                ((PermissionRequest) obj).getSortedPermissions());
    }

    private String[] getSortedPermissions() {
        // Sorts a copy so that comparing never reorders the array returned by getPermissions.
        String[] perms = Arrays.copyOf(this.permissions, this.permissions.length);
        Arrays.sort(perms);
        return perms;
    }

    /**
     * Null-safe equality: true when both are null; otherwise it delegates to equals on whichever
     * side is non-null.
     */
    private static boolean objectsEqual(Object o1, Object o2) {
        boolean b = true;
        if (o1 != null) {
            b = o1.equals(o2);
        } else if (o2 != null){
            b = o2.equals(o1);
        }
        return b;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestType);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeStringArray(permissions);
    }

    public static class Builder {
        private List<String> permissions;
        private int requestType;
        private String title;
        private String message;

        public Builder(int requestType) {
            permissions = new ArrayList<>();
            this.requestType = requestType;
        }

        /**
         * Skips any permission already present, so adding {A, B} and then {B, C} leaves [A, B, C].
         */
        public final Builder addPermissions(String... permission) {
            for (String p : permission) {
                if (!permissions.contains(p)) {
                    permissions.add(p);
                }
            }
            return this;
        }

        public final Builder setRequestType(final int requestType) {
            this.requestType = requestType;
            return this;
        }

        public final Builder setTitle(final String title) {
            this.title = title;
            return this;
        }

        public final Builder setMessage(final String message) {
            this.message = message;
            return this;
        }

        public final PermissionRequest build() {
            return new PermissionRequest(requestType, title, message,
                    permissions.toArray(new String[permissions.size()]));
        }
    }

    /**
     * Recreates instances through the Parcel constructor, as Parcelable requires.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public final Object createFromParcel(Parcel source) {
            return new PermissionRequest(source);
        }

        @Override
        public final Object[] newArray(int size) {
            return new PermissionRequest[size];
        }
    };
}
