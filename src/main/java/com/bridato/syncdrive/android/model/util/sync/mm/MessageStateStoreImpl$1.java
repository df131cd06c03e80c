package com.bridato.syncdrive.android.model.util.sync.mm;

class MessageStateStoreImpl$1 implements MessageStateStore.MessageStateIterator
{
}
