/*
 * Parses a RetrieveResult XML stream of references and applies each one to the local reference
 * table. Each reference subtree becomes a ReferenceDTO built with the configured locale. Deleted
 * ones are removed and the others are stored, keeping the earlier last-used value. On an initial
 * sync, existing rows are not looked up or deleted first. Hit counts come from the root's
 * attributes, and timing totals, reset in initAndValidateResult, are logged at fine level.
 */
package com.telrira.bibliotech.local;

import com.telrira.bibliotech.local.model.BibliotechProperties;
import com.telrira.bibliotech.local.model.ReferenceDTO;
import com.telrira.bibliotech.logging.LogFactory;
import com.telrira.bibliotech.remote.StreamProcessor;

import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;
import org.jdom2.input.StAXStreamBuilder;

public class SyncReferencesStreamProcessor extends StreamProcessor {

  private static final Logger logger = LogFactory.getLogger("SyncReferencesStreamProcessor");

  /**
   * This fair permit pool belongs to each instance, so at most two process calls on this object
   * parse at once.
   */
  private final Semaphore parseLimit = new Semaphore(2, true);
  /**
   * When true, non-deleted references are inserted with no prior lookup or delete.
   */
  private boolean initialSync;

  private int totalHits;
  private int totalReturned;
  private long fragmentBuildTime;
  private long dtoInitTime;
  private long dtoCollateInitTime;
  private long dtoCollateKeyTime;
  private long sqlTime;

  public SyncReferencesStreamProcessor(boolean initialSync) {
    this.initialSync = initialSync;
  }

  public int getTotalHits() {
    return totalHits;
  }

  public int getTotalReturned() {
    return totalReturned;
  }

  @Override
  public long initAndValidateResult(XMLStreamReader parser) throws Exception {
    totalHits = 0;
    totalReturned = 0;
    fragmentBuildTime = 0;
    dtoInitTime = 0;
    dtoCollateInitTime = 0;
    dtoCollateKeyTime = 0;
    sqlTime = 0;
    return super.initAndValidateResult(parser);
  }

  @Override
  public void process() throws Exception {
    parseLimit.acquire();
    try {

      long processStart = System.currentTimeMillis();

      // A stream without RetrieveResult ends quietly, leaving both counts at 0 and logging no
      // stats.
      boolean retrieveResultFound = skipTo("RetrieveResult");
      if (!retrieveResultFound) {
        return;
      }

      // NumberUtils.toInt gives 0 for a missing or non-numeric attribute.
      totalHits = NumberUtils.toInt(getAttributeValue("totalHits"));
      totalReturned = NumberUtils.toInt(getAttributeValue("totalReturned"));

      StAXStreamBuilder builder = new StAXStreamBuilder();
      while (skipTo("reference")) {
        long start = System.currentTimeMillis();
        Element element = (Element) builder.fragment(parser);
        fragmentBuildTime += (System.currentTimeMillis() - start);

        ReferenceDTO ref = new ReferenceDTO(element, BibliotechProperties.getLocale());
        dtoInitTime += ref.getInitTime();
        dtoCollateInitTime += ref.getCollateInitTime();
        dtoCollateKeyTime += ref.getCollateKeyTime();

        start = System.currentTimeMillis();
        long lastUsed = 0;
        // Must be read before deleteReference removes the row. For example, a non-initial sync of
        // a live reference does a lookup, a delete, then an add carrying the old value.
        if (!initialSync && !ref.getDeleted()) {
            lastUsed = ReferenceDTO.getReferenceLastUsed(ref.getId());
        }

        // An initial sync deletes only the references flagged deleted; any other sync deletes
        // every incoming id, so the add below starts from no row.
        if (!initialSync || ref.getDeleted()) {
          ReferenceDTO.deleteReference(ref.getId());
        }
        if (!ref.getDeleted()) {
          // A stored value of 0 is not copied, so the DTO keeps its own value.
          if (lastUsed > 0) {
            ref.setLastUsed(lastUsed);
          }

          ReferenceDTO.addReference(ref);
        }
        sqlTime += (System.currentTimeMillis() - start);
      }

      String perfStats = "SyncRefsPerf - fragmentBuildTime: " + fragmentBuildTime
              + ", dtoInitTime: " + dtoInitTime
              + ", dtoCollateInitTime:" + dtoCollateInitTime
              + ", dtoCollateKeyTime:" + dtoCollateKeyTime
              + ", sqlTime: " + sqlTime
              + ", overall: " + (System.currentTimeMillis() - processStart);
      logger.fine(perfStats);
    }
    finally {
      parseLimit.release();
    }
  }
}
