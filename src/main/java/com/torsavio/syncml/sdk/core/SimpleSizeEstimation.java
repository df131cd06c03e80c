/*
 * Estimates the encoded byte size of a SyncML message without serializing it, using fixed
 * per-element overheads that differ for WBXML and XML plus the lengths of variable strings and
 * item data. estimate seeds a running total with the header size, then each body command accepts
 * this object as visitor and its visit method adds to that total. The estimate methods return
 * standalone sizes, and several visit methods reuse them. The running total is a field that each
 * estimate call resets.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAdd;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDelete;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLGet;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMapItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLModificationCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMove;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLReplace;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLResult;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;
import com.torsavio.syncml.sdk.syncmlcodecs.VisitableElement;
import com.torsavio.syncml.sdk.syncmlcodecs.Visitor;

import java.io.IOException;

class SimpleSizeEstimation implements SizeEstimation, Visitor {

  /**
   * WBXML is selected only by this exact content type; anything else is sized as XML.
   */
  private final boolean isWbxml;
  private int estimatedSize;


  SimpleSizeEstimation(String contentType) {
    isWbxml = contentType.equals("application/vnd.syncml+wbxml");
  }


  // The SyncMLDocument
  @Override
  public final int estimate(SyncMLDocument message) throws OperationCancelledException {

    SyncMLHeader header = message.getHeader();

    int size;

    if (isWbxml) {
      size = 50;
    } else {
      // add header size
      size = 325 + header.getSource().length() + header.getTarget().length(); // Source and target are
                                                                              // mandated by the API =>
                                                                              // no null check
    }

    if (header.getMeta() != null) {
      size += isWbxml ? 25 : 120;
    }

    size += isWbxml ? 30 : 120;

    estimatedSize = size;

    // add body size
    for (SyncMLCommand command : message.getBody().getChildren()) {
      VisitableElement command1 = (VisitableElement) command;

      try {
        // Exceptions thrown while visiting a command are swallowed, so that command contributes
        // whatever it had added before the exception.
        command1.accept(this);
      } catch (IllegalArgumentException ex) {

      } catch (IllegalStateException ex) {

      } catch (IOException e) {

      }
    }

    return estimatedSize;
  }

  // every SyncMLItem
  @Override
  public final int estimateItem(SyncMLItem item) {
    int size = isWbxml ? 30 : 130;

    if (item.getContentType() != null) {
      size += item.getContentType().length();
    }
    if (item.getLuid() != null) {
      size += item.getLuid().length();
    }
    if (item.getCommandName() != null) {
      size += item.getCommandName().length();
    }
    if (item.getSourceParent() != null) {
      size += item.getSourceParent().length();
    }
    if (item.getParentUri() != null) {
      size += item.getParentUri().length();
    }

    if (item.getData() != null) {
      size += item.getData().length;
    }

    return size;
  }

  @Override
  public final int estimateModificationCommand(SyncMLModificationCommand command) {

    // no null objects expected!

    int size = isWbxml ? 30 : 130;

    for (SyncMLCommand item : command.getChildren()) {
      // call for each SyncMLItem
      size += estimateItem((SyncMLItem) item);
    }

    return size;
  }

  /**
   * Fixed overhead plus the source and target URI lengths.
   */
  @Override
  public final int estimateSync(SyncMLSync command) {
    // no null objects expected

    int size = isWbxml ? 50 : 130;
    size += command.getSource().length();
    size += command.getTarget().length();

    return size;
  }


  @Override
  public final int estimateStatus(SyncMLStatus status) {
    int size = isWbxml ? 40 : 170;
    size += (status.getSourceUri() == null ? 0 : status.getSourceUri().length());
    size += (status.getData() == null ? 0 : status.getData().length());

    return size;
  }


  /**
   * Overhead, the map's source and target lengths, and each map item's size.
   */
  @Override
  public final int estimateMap(SyncMLMap command) {
    // no null objects expected
    int size = isWbxml ? 30 : 130;
    size += command.getSource().length();
    size += command.getTarget().length();

    for (SyncMLCommand item : command.getChildren()) {
      size += estimateMapItem((SyncMLMapItem) item);
    }

    return size;
  }

  @Override
  public final void visitStatus(SyncMLStatus status) {
    estimatedSize += isWbxml ? 40 : 170;
    estimatedSize += (status.getSourceUri() == null ? 0 : status.getSourceUri().length());
    estimatedSize += (status.getData() == null ? 0 : status.getData().length());
  }

  @Override
  public final void visitAlert(SyncMLAlert command) {
    // no null objects expected; source and target only count for XML
    estimatedSize += isWbxml ? 30
        : 160 + command.getSource().length() + command.getTarget().length();
  }

  @Override
  public final void visitGet(SyncMLGet command) {
    // no null objects expected
    estimatedSize += isWbxml ? 30 : 100;
  }

  @Override
  public final void visitResult(SyncMLResult command) {
    // no null objects expected
    estimatedSize += isWbxml ? 1024 : 1536;
  }

  @Override
  public final void visitSync(SyncMLSync command) {
    // no null objects expected
    estimatedSize += estimateSync(command);
  }

  /**
   * Adds the same amount that estimateMap returns for this map.
   */
  @Override
  public final void visitMap(SyncMLMap command) {

    // no null objects expected
    estimatedSize += isWbxml ? 30 : 130;
    estimatedSize += command.getSource().length();
    estimatedSize += command.getTarget().length();

    int size = estimatedSize;

    for (SyncMLCommand item : command.getChildren()) {
      size += estimateMapItem((SyncMLMapItem) item);
    }

    estimatedSize = size;
  }

  @Override
  public final void visitAdd(SyncMLAdd command) {
    // no null objects expected
    estimatedSize += estimateModificationCommand(command);
  }

  @Override
  public final void visitReplace(SyncMLReplace command) {
    // no null objects expected
    estimatedSize += estimateModificationCommand(command);
  }

  @Override
  public final void visitDelete(SyncMLDelete command) {
    // no null objects expected
    estimatedSize += estimateModificationCommand(command);
  }

  @Override
  public final void visitMove(SyncMLMove command) {
    // no null objects expected
    estimatedSize += estimateModificationCommand(command);
  }


  /**
   * Fixed overhead plus the map item's source and target lengths.
   */
  @Override
  public final int estimateMapItem(SyncMLMapItem command) {
    // no null objects expected
    int size = isWbxml ? 40 : 100;

    size += command.getSource().length();
    size += command.getTarget().length();

    return size;
  }
}
