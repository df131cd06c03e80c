package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

import java.util.List;

/**
 * The answer to a content query: the contents known and the challenges to answer for them.
 */
public class ContentsResponse {

    private List<ContentResponse> contents;

    private List<ContentChallenge> challenges;

    public final List<ContentResponse> getContents() {
        return contents;
    }

    public final void setContents(List<ContentResponse> contents) {
        this.contents = contents;
    }

    public final List<ContentChallenge> getChallenges() {
        return challenges;
    }

    public final void setChallenges(List<ContentChallenge> challenges) {
        this.challenges = challenges;
    }
}
