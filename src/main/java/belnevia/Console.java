/*
 * Shows printed text in an AWT window holding one text area, and copies each printed piece to a
 * log file. Every print and println overload turns its argument into a string and passes it to
 * showString, which appends it to the text area and, when the log writer exists, writes it as a
 * line and flushes. The window appears as soon as it is built.
 */
package belnevia;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

//An in-process console window whose output is also written to a trace log file.
public class Console extends Frame
{
  private TextArea ta;
  private PrintStream out, err;
  private Object hookLock = new Object();
  private File fileName;
  private FileOutputStream fos;
  private PrintWriter traceLog;

  public Console ()
  {
    this (500, 400);
  }

  public Console (int width, int height)
  {
    ta = new TextArea ();
    setLayout (new BorderLayout ());
    add ("Center", ta);
    setSize (width, height);
    setVisible (true);
    ta.addKeyListener (new KeyListener ()
      {
        public void keyPressed (KeyEvent ke)
        {
          // getKeyChar gives the typed character, so only a lowercase 'c' clears the text.
          switch (ke.getKeyChar ())
          {
            case 'c': ta.setText (""); break; // clear text
            default: break;
          }
          ke.consume ();
        }
        public void keyReleased (KeyEvent ke) {}
        // Typed characters are consumed too, so no key types into the window.
        public void keyTyped (KeyEvent ke) { ke.consume (); }
      });
    // If the log file cannot be opened, traceLog stays null and output goes only to the window.
    try {
      fileName = new File("C:\\Documents and Settings\\Administrator\\Desktop\\console.txt");
      fos = new FileOutputStream(fileName);
      traceLog = new PrintWriter(fos);
    } catch (Exception e) {
      // ignore exception
    }
  }

  public void println (int i)
  {
    // Concatenating with an empty string gives the decimal text, so println(42) shows "42\n".
    println ("" + i);
  }

  public void println (long l)
  {
    println ("" + l);
  }

  public void println (double d)
  {
    println ("" + d);
  }

  public void println (String s)
  {
    println ((Object)s);
  }

  public void println (Object o)
  {
    // A null argument throws NullPointerException here, because toString is called on it.
    showString (o.toString () + "\n");
  }

  public void print (int i)
  {
    print ("" + i);
  }

  public void print (long l)
  {
    print ("" + l);
  }

  public void print (double d)
  {
    print ("" + d);
  }

  public void print (String s)
  {
    print ((Object)s);
  }

  public void print (Object o)
  {
    showString (o.toString ());
  }

  private void showString (Object o)
  {
    ta.append(o.toString());
    // the trace log is missing when the log file could not be opened
    if (traceLog != null) {
      traceLog.println(o);
      traceLog.flush();
    }
  }

  private void closeit ()
  {
    // The window is only hidden, so later prints still reach the text area and the log.
    setVisible (false);
  }

  public void close ()
  {
    closeit ();
  }
}
