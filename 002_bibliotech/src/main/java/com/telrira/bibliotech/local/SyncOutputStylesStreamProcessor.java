/*
 * Parses a BatchResult XML stream of output styles and replaces each style's local row with one
 * built from the stream. Each CallInfo id keys both the database row and the caller's map of
 * flags. Its OutPutStyle subtree becomes a JDOM element. The old last-used time is read and the
 * row deleted, then a new OutputStyleDTO is stored with that time and the map's flags. Styles that
 * fail are collected by name and id. Timing totals are reset in initAndValidateResult and logged
 * at fine level.
 */
package com.telrira.bibliotech.local;

import com.telrira.bibliotech.local.model.OutputStyleDTO;
import com.telrira.bibliotech.logging.LogFactory;
import com.telrira.bibliotech.remote.StreamProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;
import org.jdom2.input.StAXStreamBuilder;

public class SyncOutputStylesStreamProcessor extends StreamProcessor {

  private static final Logger logger = LogFactory.getLogger("SyncOutputStylesStreamProcessor");

  /**
   * This fair permit pool belongs to each instance, so at most two process calls on this object
   * parse at once.
   */
  private final Semaphore parseLimit = new Semaphore(2, true);
  /**
   * Flags by style id, supplied by the caller; an id missing from it makes the flag getters below
   * throw, so that style is recorded as invalid.
   */
  private Map<Long, OutputStyleDTO> outputStyleInfos;

  /**
   * Entries build up for the life of the instance; nothing in this class clears the list.
   */
  private List<String> invalidOutputStyles = new ArrayList<>();

  private long fragmentBuildTime;
  private long dtoInitTime;
  private long sqlTime;

  public SyncOutputStylesStreamProcessor(Map<Long, OutputStyleDTO> outputStyleInfos) {
    this.outputStyleInfos = outputStyleInfos;
  }

  @Override
  public long initAndValidateResult(XMLStreamReader parser) throws Exception {
    fragmentBuildTime = 0;
    dtoInitTime = 0;
    sqlTime = 0;
    return super.initAndValidateResult(parser);
  }

  /**
   * @return list of output style names and ids that could not be processed
   */
  public List<String> getInvalidOutputStyles() {
    return invalidOutputStyles;
  }

  @Override
  public void process() throws Exception {
    // The permit is acquired outside the try, so the finally releases only a permit that is
    // actually held.
    parseLimit.acquire();
    try {
      long processStart = System.currentTimeMillis();



      if (!skipTo("BatchResult")) {
        throw new Exception("Unable to find BatchResult");
      }

      StAXStreamBuilder builder = new StAXStreamBuilder();
      while (skipTo("CallInfo")) {
        // NumberUtils.toLong yields 0 for a missing or non-numeric id; for example, id="x" becomes
        // 0.
        long id = NumberUtils.toLong(getAttributeValue("id"));
        if (!skipTo("OutPutStyle")) {
          throw new Exception("Unable to find OutPutStyle in BatchResult");
        }

        long start = System.currentTimeMillis();
        // Builds the whole OutPutStyle subtree from the parser's current position, so the next
        // skipTo continues after it.
        Element element = (Element) builder.fragment(parser);
        fragmentBuildTime += (System.currentTimeMillis() - start);

        OutputStyleDTO outputStyleInfo = outputStyleInfos.get(id);

        start = System.currentTimeMillis();
        // Must be read before the delete below, which removes the row that holds this timestamp.
        long lastUsed = OutputStyleDTO.getLocalOutputStyleLastUsedTimestamp(id);

        // The old row goes before the new DTO is built, so a style that fails inside the try ends
        // up missing locally and only listed as invalid.
        OutputStyleDTO.deleteOutputStyle(id);
        sqlTime += (System.currentTimeMillis() - start);

        try {
          start = System.currentTimeMillis();
          OutputStyleDTO os = new OutputStyleDTO(element, id);
          os.setLastUsed(lastUsed);

          os.setFavorite(outputStyleInfo.isFavorite());
          os.setPopular(outputStyleInfo.isPopular());
          os.setUserspecific(outputStyleInfo.isUserspecific());
          os.setSitespecific(outputStyleInfo.isSitespecific());

          dtoInitTime += (System.currentTimeMillis() - start);

          start = System.currentTimeMillis();
          OutputStyleDTO.addOutputStyle(os);
          sqlTime += (System.currentTimeMillis() - start);
        }
        catch (Exception e) {
          // Each entry is the name followed by the id in parentheses, such as "Style A (42)".
          invalidOutputStyles.add(element.getChildText("Name") + " (" + id + ")");
        }
      }

      String perfStats = "SyncStylesPerf - fragmentBuildTime: " + fragmentBuildTime
              + ", dtoInitTime: " + dtoInitTime
              + ", sqlTime: " + sqlTime
              + ", overall: " + (System.currentTimeMillis() - processStart);
      logger.fine(perfStats);
    }
    finally {
      parseLimit.release();
    }
  }
}
