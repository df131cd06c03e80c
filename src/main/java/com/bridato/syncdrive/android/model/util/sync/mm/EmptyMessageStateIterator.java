/*
 * Package-private implementation of MessageStateStore.MessageStateIterator that declares no
 * members.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

class EmptyMessageStateIterator implements MessageStateStore.MessageStateIterator
{
}
