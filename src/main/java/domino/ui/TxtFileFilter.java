/*
 * Accepts directories and files whose names end with any of the given extensions, matched
 * case-sensitively, and labels them in a file chooser.
 */
package domino.ui;

import java.io.File;

// This filter shows directories and files with the given extensions.

class TxtFileFilter extends javax.swing.filechooser.FileFilter {

  
  String[] extensions_;

  public TxtFileFilter(String[] extensions) { 
    extensions_ = new String[extensions.length];
    // The array is copied, so later changes to the caller's array do not alter the filter.
    System.arraycopy(extensions,0,extensions_,0,extensions_.length);
  }


  public boolean accept(File file) {
    if (file.isDirectory()) return true;
  
    for (int i=0; i<extensions_.length; i++) {
      if (file.getName().endsWith(extensions_[i])) {
      	return true;
      }
    }

    return false;
  }


  /**
   * Lists every extension, e.g. {".txt", ".log"} gives "Text Files (*.txt, *.log)".
   */
  public String getDescription()  {
    StringBuffer buf = new StringBuffer();
    buf.append("Text Files (");
  
    for (int i=0; i<extensions_.length-1; i++) {
      buf.append("*" + extensions_[i] + ", ");
    }

    buf.append("*" + extensions_[extensions_.length-1] + ")");
      
    return buf.toString();
  }
}
