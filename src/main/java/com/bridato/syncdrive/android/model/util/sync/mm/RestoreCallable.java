/*
 * Callable that, when invoked, runs the pauseable's restore and returns its result. Exceptions
 * propagate to whatever invokes it, such as a FutureTask.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import java.util.concurrent.Callable;

class RestoreCallable implements Callable<Object> {

  final MessageManagerImpl messageManager;
  final MessageManagerImpl.RestorePauseable pauseable;

  RestoreCallable(MessageManagerImpl messageManager, MessageManagerImpl.RestorePauseable pauseable) {
    this.messageManager = messageManager;
    this.pauseable = pauseable;
  }

  @Override
  public Object call() throws Exception {
    return pauseable.runRestore();
  }
}
