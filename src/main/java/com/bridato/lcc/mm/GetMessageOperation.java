/*
 * Fetches one message for the factory's current user and hands the parsed result to an LCC
 * callback. The inherited run() calls createOperation, which builds a MessageId service from the
 * factory's shared dispatcher, HTTP helpers, default server and user id, then issues a fetch whose
 * response callback turns the JSON body into a model object. The fields context, messageId and
 * factory, and the inherited callback, are read only when createOperation runs.
 */
package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.mm.model.MMObject;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.mm.model.MessagesStats;
import com.bridato.lcc.mm.user.useruid.messages.MessageId;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * createOperation reads factory, messageId, context and callback from this class's fields, so
 * all four must be set before run().
 */
class GetMessageOperation extends MMOperationFactory.MMLCCOperation {
  Object context;
  String messageId;
  MMOperationFactory factory;

  protected GetMessageOperation(MMOperationFactory factory) {
    // MMLCCOperation is an inner class, so it needs an enclosing factory instance. The base class
    // is given a null callback, and this.callback is its field, set before run().
    factory.super((LCCCallback) null);
  }

  @Override
  public final RESTOperation createOperation() throws Throwable {
    MessageId service = new MessageId(this.factory.dispatcher, this.factory.httpUtils, this.factory.getDefaultServer(),
        null, null, this.messageId, this.factory.userUid);

    return service.fetchMessage(false, this.context, this.factory.new MMRESTCallback(this.callback) {
      @Override
      public final void onResponse(RESTResponse result) {
        InputStream inputStream = null;
        // Because responseEntity is always a new Message, the conditional chain below always takes
        // its first branch and parses with messageFromJson.
        MMObject responseEntity = new Message();
        try {
          inputStream = result.getInputStream();

          String jsonString = MMOperationFactory.readStream(inputStream);

          JSONObject jo = new JSONObject(jsonString);
          MMObject mmObjResult = responseEntity instanceof Message ? MMJSONConvertor.messageFromJson(jo) :
              responseEntity instanceof Messages ? MMJSONConvertor.messagesFromJson(jo) :
                  responseEntity instanceof MessagesCounts ? MMJSONConvertor.messagesCountsFromJson(jo) :
                      responseEntity instanceof MessagesStats ? MMJSONConvertor.messagesStatsFromJson(jo) :
                          MMJSONConvertor.importResultsFromJson(jo);
          // The parsed object replaces the body, while the status code and headers of the original
          // response are kept.
          RESTResponse converterResult = new RESTResponse(result.getStatusCode(), result.getHeaders(), mmObjResult);
          this.callback.onResponse(new LCCResponse(converterResult));
        } catch (Throwable t) {
          // A failure in reading, JSON parsing or conversion reaches the caller through onError,
          // mapped by ThrowableMapper, instead of propagating out of onResponse.
          this.callback.onError(ThrowableMapper.map(t));
        } finally {
          // inputStream stays null if getInputStream threw, so close is attempted only on a stream
          // that was actually obtained.
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }, this.factory.authToken, null, MMOperationFactory.getMediaType());
  }
}
