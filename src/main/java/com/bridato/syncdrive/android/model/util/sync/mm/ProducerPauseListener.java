/*
 * On each retry pause, sends details for the first message of the producer's restore batch. A
 * MessageException is printed and swallowed so the retry goes on.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

class ProducerPauseListener implements ServerMessageStore.PauseListener {

  final MessageManagerImpl.RestorePauseable.Producer producer;

  ProducerPauseListener(MessageManagerImpl.RestorePauseable.Producer producer) {
    this.producer = producer;
  }

  @Override
  public final void onPause() {
    try {
      producer.restorePauseable.messageManager.sendMessageDetailsWithPause(producer.restorePauseable.messages[0]);
    } catch (MessageException e) {
      e.printStackTrace();
    }
  }
}
