/*
 * Base holder for the name and token used by both chunk create requests. Both stay null until
 * their setters run.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req;

public class ContentRequest {
    private String name;
    private String token;

    public final String getName() {
        return this.name;
    }

    public final void setName(String name2) {
        this.name = name2;
    }

    public final String getToken() {
        return this.token;
    }

    public final void setToken(String token2) {
        this.token = token2;
    }
}
