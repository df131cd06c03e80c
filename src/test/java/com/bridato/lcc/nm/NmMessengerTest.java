package com.bridato.lcc.nm;

import static org.junit.Assert.assertNotNull;

import com.bridato.lcc.MapConfiguration;
import com.bridato.lcc.ResultCallback;

import org.junit.Test;

/**
 * The messenger fetch of the notification factory.
 */
public class NmMessengerTest {

    @Test
    public void aFetchThatCannotBeBuiltReportsTheFailure() {
        // Nothing has given the factory the user's id for the messenger path.
        NMOperationFactory factory = new NMOperationFactory();
        factory.configuration = new MapConfiguration("http://127.0.0.1:9", true);
        FetchMessengerOperation fetch = new FetchMessengerOperation(factory);
        ResultCallback callback = new ResultCallback();
        fetch.callback = callback;
        fetch.run();
        assertNotNull(callback.error);
    }
}
