/*
 * Builds a self-invoking JavaScript snippet that wraps every whole-word, case-insensitive match of
 * the user's search terms in a styled span in the page body. Terms are split on spaces, outer
 * quotes are removed, and each term is escaped into a JS array literal. An empty string is
 * returned when there are no terms or the EP_HIGHLIGHT_SEARCH_TERMS define is not "true".
 */
package com.norbera.common.Utils;

import com.norbera.common.App;

import java.util.ArrayList;

public class WebUtil {

    public static String SplitSearchTermsAndHighlightJs(String searchTerms, String openOnHighlight) {
        // Both checks must pass, and getDefine must return a non-null value for equals to be
        // called.
        if (searchTerms.length() > 0 && App.data().getDefine("EP_HIGHLIGHT_SEARCH_TERMS").equals("true")) {

            // Extract search terms from the search string

            ArrayList<String> palette = new ArrayList<>();

            // Split search string on spaces

            String[] parts = searchTerms.split(" ");
            // Example: the input "foo" bar  baz (with two spaces before baz) splits into "foo"
            // with its quotes, bar, an empty string and baz, which gives the palette foo, bar,
            // baz.
            for (String term : parts) {
                term = term.trim();
                // length > 2 keeps a bare pair of quotes as-is; "a" with quotes becomes a.
                if (term != null && term.length() > 2 && term.startsWith("\"") && term.endsWith("\"")) {
                    // Strip outer quotes so they don't get highlighted
                    term = term.substring(1, term.length()-1);
                }
                // Empty terms from repeated spaces are skipped so they don't match zero-length
                // text ahead of the other terms.
                if (term.length() > 0) {
                    palette.add(term);
                }
            }

            // Create javascript array of search terms

            String terms = "[";
            // Example: the palette it's and a\b becomes ['it\'s','a\\b'].
            for (int i = 0; i < palette.size(); i++) {
                // Escape backslashes and single quotes so a term can't break out of the JS string literal
                terms += "'" + palette.get(i).replace("\\", "\\\\").replace("'", "\\'") + "'";
                if (i < palette.size() - 1) {
                    terms += ",";
                }
            }
            // In the script, each term is regex-escaped again and joined into one \b(...)\b
            // pattern; text nodes are collected before any are replaced, so the tree walk is not
            // disturbed by the new spans.
            terms += "]";

            // Surround all instances of each term with span tags with a background color style

            String js = "(function HighlightKeywords() { " +
                    "  var keywords = " + terms + "; " +
                    "  if (keywords.length == 0) { return; } " +
                    "  function escapeRegExp(string) { " +
                    "       return string.replace(/[.*+?^${}()|[\\]\\\\]/g, '\\\\$&'); " +
                    "  } " +
                    "  function highlightText(node) { " +
                    "      var regex = new RegExp('\\\\b(' + keywords.map(escapeRegExp).join('|') + ')\\\\b', 'gi'); " +
                    "      var walker = document.createTreeWalker(node, NodeFilter.SHOW_TEXT, null, false); " +
                    "      var nodesToModify = []; " +
                    "      while (walker.nextNode()) { " +
                    "          nodesToModify.push(walker.currentNode); " +
                    "      } " +
                    "      nodesToModify.forEach(textNode => { " +
                    "           var parent = textNode.parentNode; " +
                    "          if (parent && parent.nodeName !== 'SCRIPT' && parent.nodeName !== 'STYLE') { " +
                    "              if (regex.test(textNode.nodeValue)) { " +
                    "                  var span = document.createElement('span'); " +
                    "                  var text = textNode.nodeValue; " +
                    "                  var lastIndex = 0; " +
                    "                  var match; " +
                    "                  regex.lastIndex = 0; " +
                    "                  while ((match = regex.exec(text)) !== null) { " +
                    "                      if (match[0].length == 0) { regex.lastIndex++; continue; } " +
                    "                      if (match.index > lastIndex) { " +
                    "                          span.appendChild(document.createTextNode(text.substring(lastIndex, match.index))); " +
                    "                      } " +
                    "                      var mark = document.createElement('span'); " +
                    "                      mark.setAttribute('style', 'background-color: #fff3cc; color: black; font-weight: bold;'); " +
                    "                      mark.textContent = match[0]; " +
                    "                      span.appendChild(mark); " +
                    "                      lastIndex = match.index + match[0].length; " +
                    "                  } " +
                    "                  if (lastIndex < text.length) { " +
                    "                      span.appendChild(document.createTextNode(text.substring(lastIndex))); " +
                    "                  } " +
                    "                  parent.replaceChild(span, textNode); " +
                    "                  if ('" + openOnHighlight + "' == 'true') { " +
                    "                      while (true) { " +
                    "                          if (parent.className == 'desc') { " +
                    "                               if (! parent.checkVisibility()) { " +
                    "                                   parent.previousElementSibling.click(); " +
                    "                              } " +
                    "                              break; " +
                    "                          } else if (parent.className == 'title') { " +
                    "                               parent.click(); " +
                    "                              break; " +
                    "                          } else { " +
                    "                               parent = parent.parentElement; " +
                    "                              if (parent == null) { " +
                    "                                   break; " +
                    "                              } " +
                    "                          } " +
                    "                      } " +
                    "                  } " +
                    "              } " +
                    "          } " +
                    "      }); " +
                    "  }" +
                    // Don't highlight html tags themselves.
                    "highlightText(document.body); })();";
            // openOnHighlight is inserted into the script as text; only "true" makes the script
            // climb from each changed node to the nearest 'desc' or 'title' ancestor and click to
            // reveal the match.
            return js;
        } else {
            return "";
        }
    }

}
