/*
 * Fetches the current time as "HH:MM:SS" text over HTTP, shifts the hour by a user-chosen offset,
 * and then ticks the time forward once a second on a single form. The Query command shows a
 * progress item and wakes a download thread. A successful parse signals a counter thread, which
 * redraws the shared offsetItem each second from the static hour, minute and second fields. The
 * GMT and daylight offsets are read from the options fields on every command and kept in a record
 * store as one signed byte each. Stop and Exit hand control back through reset, restart or
 * shutdown on the two threads.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as its own command listener, so every menu action arrives in commandAction on the UI
 * thread.
 */
public class AtomicClock extends MIDlet implements CommandListener {


 private Display display;
 private     Command exitCommand;
 private     Command queryCommand;
 private     Command stopCommand;
 private     Command optionsCommand;
 private     Command statusCommand;
 private     Command aboutCommand;
 private     Form form;
 /**
  * Both worker threads are built with the MIDlet itself and only started in startApp; until then
  * neither runs.
  */
 private     CounterThread counter = new CounterThread(this);
 private     DownloadThread fetcher = new DownloadThread(this);
 private     ProgressItem dots;


 /**
  * Static so that the nested thread classes can write status and time text into offsetItem without
  * going through the MIDlet instance.
  */
 private     static StringItem offsetItem;
 private     static StringItem daylightItem;
 private     static TextField offsetField;
 private     static TextField daylightField; 

 /**
  * The download thread sets these while holding the counter's lock, and the counter reads and
  * advances them in its own synchronized run.
  */
 private     static String timeText;
 private static int hour;
 private static int minute;
 private static int second;

 private     static final String GMT_OFFSET_LABEL="GMT Offset";
 private     static final String DAYLIGHT_LABEL="Daylight Saving";

 private     static final String CONNECTING="Connecting";
 private     static final String DOWNLOADING="Downloading";
 private     static final String FAILED_CONNECT="Failed to connect!";
 
 /**
  * Whole hours, kept within -12..12 by readOffsets; zoneLabel is "UTC" only when both are zero.
  */
 private     static int gmtOffset;
 private     static int daylightOffset;
 private     static String zoneLabel="UTC";

 private     static Calendar calendar;
 private     static TimeZone timeZone;

 private String timeZoneId;
 /**
  * getRawOffset gives milliseconds, so a zone one hour ahead shows 3600000 here, while
  * chosenOffset is in hours.
  */
 private int defaultOffset;
 private int chosenOffset;
 private boolean daylightSaving;
 private String systemTime;

 private RecordStore recordStore;

 public AtomicClock() {

   display = Display.getDisplay(this);

   form = new Form("Atomic Clock");

   chosenOffset=0;
   // Must run before the text fields below, which are filled from the loaded gmtOffset and
   // daylightOffset.
   loadOffsets();

   offsetItem = new StringItem("",GMT_OFFSET_LABEL);
   daylightItem = new StringItem("",DAYLIGHT_LABEL);
   // A three-character numeric field is enough for values such as "-12".
   offsetField = new TextField("",gmtOffset + "",3,TextField.NUMERIC);
   daylightField = new TextField("",daylightOffset + "",3,TextField.NUMERIC);
   exitCommand = new Command("Exit", Command.EXIT, 1);
   queryCommand = new Command("Query", Command.SCREEN,1);
   optionsCommand = new Command("Options", Command.SCREEN,1);
   statusCommand = new Command("Status", Command.SCREEN,1);
   aboutCommand = new Command("About", Command.SCREEN,1);
   stopCommand= new Command("Stop",Command.SCREEN,1);
   form.addCommand(exitCommand);
   form.addCommand(queryCommand);
   form.addCommand(optionsCommand);
   form.addCommand(statusCommand);
   form.addCommand(aboutCommand);
   form.setCommandListener(this);

   // The zone ID, raw offset and daylight flag are captured once here and only displayed later by
   // showStatus.
   timeZone=TimeZone.getDefault();
   calendar=Calendar.getInstance(timeZone);
       
   timeZoneId=timeZone.getID();
   defaultOffset=timeZone.getRawOffset();
   daylightSaving=timeZone.useDaylightTime();
    
 }

 public void startApp() throws MIDletStateChangeException  {
   // Both threads start blocked in wait, so nothing is fetched or shown until the user picks
   // Query.
   display.setCurrent(form);
   counter.start();
   fetcher.start();
 }

 public void pauseApp() {}

 public void destroyApp(boolean unconditional) {
   fetcher.shutdown();
   fetcher=null;
   counter.shutdown();
   counter=null;
 }

 /**
  * Pads single digits with a leading zero, so 7 becomes "07" and 15 stays "15".
  */
 private static String formatTwoDigits(int i) {
  if(i<10) {
    return "0" + i;
  } else {
    return i + "";
  }
 }

 private void showStatus() {
   // A fresh Calendar is taken so that the status shows the device clock at the moment of asking.
   calendar=Calendar.getInstance(timeZone);
   systemTime=formatTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
              formatTwoDigits(calendar.get(Calendar.MINUTE)) + ":" +
              formatTwoDigits(calendar.get(Calendar.SECOND));
   StringItem statusItem = 
      new StringItem("","System Time: " + systemTime + "\n" +
                        "Time Zone ID: " + timeZoneId + "\n" +
                        "Default Offset: " + defaultOffset + "\n" + 
                        "Chosen Offset: " + chosenOffset + "\n" +
                        "Daylight Saving? " + (daylightSaving?"yes":"no"));
   form.append(statusItem);
 }

 private void showOptions() {
   form.append(offsetItem);
   form.append(offsetField);
   form.append(daylightItem);
   form.append(daylightField);
   offsetItem.setText(GMT_OFFSET_LABEL);
   daylightItem.setText(DAYLIGHT_LABEL);
   offsetField.setString(gmtOffset + "");
   daylightField.setString(daylightOffset + "");
   offsetField.setString(gmtOffset + "");
   daylightField.setString(daylightOffset + "");
 }

 private void showAbout() {
   StringItem aboutItem = new StringItem("","Atomic Clock v1.0.0\n" +
                                            "http://www.timesource.example\n" +
                                            "info@timesource.example");
   form.append(aboutItem);
 }

 private void clearForm() {
   // The size is read once because it shrinks on each delete; deleting index 0 each time removes
   // every item, as the rest shift down.
   int itemCount=form.size();
   for(int item=0; item<itemCount; item++) {
     form.delete(0);
   }
 }

 /**
  * Any unparsable text and any value outside -12..12 becomes 0. For example, "5" and "1" give
  * chosenOffset 6 and label "Local", while "13" and "" give 0, 0 and "UTC".
  */
 private void readOffsets() {
   try {
     gmtOffset = Integer.parseInt(offsetField.getString());
   } catch (NumberFormatException nfe) {
     gmtOffset=0;
   }
   try {
     daylightOffset = Integer.parseInt(daylightField.getString());
   } catch (NumberFormatException nfe) {
     daylightOffset=0;
   }
   if ((gmtOffset>12)||(gmtOffset<-12)) {
     gmtOffset=0;
   }
   if ((daylightOffset>12)||(daylightOffset<-12)) {
     daylightOffset=0;
   }
   if (gmtOffset==0 && daylightOffset==0) {
     zoneLabel="UTC";
   } else {
     zoneLabel="Local";
   }
   chosenOffset=gmtOffset + daylightOffset;
 }

 public void commandAction(Command c, Displayable s) {

  // Reading and saving first, for every command, stores whatever was typed in the options fields
  // even when the user leaves that screen by another command.
  readOffsets();
  saveOffsets();

   if (c==queryCommand) {

     clearForm();
     dots = new ProgressItem(this);
     // A new item replaces the static offsetItem, which is the one both threads write
     // "Downloading", failure text and the ticking time into.
     offsetItem = new StringItem("",GMT_OFFSET_LABEL);
     form.append(offsetItem);
     form.append(dots);
     offsetItem.setText(CONNECTING);
     form.removeCommand(queryCommand);
     form.removeCommand(optionsCommand);
     form.removeCommand(statusCommand);
     form.removeCommand(aboutCommand);
     // Exit is taken away during the query too; download puts it back when it finishes, while the
     // other commands return only with Stop.
     form.removeCommand(exitCommand);
     form.addCommand(stopCommand);
     dots.start();
     fetcher.wakeUp();
     
   } else if (c==optionsCommand) {

     clearForm();
     showOptions();

   } else if (c==statusCommand) {

     clearForm();
     showStatus();

   } else if (c==aboutCommand) {

     clearForm();
     showAbout();

   } else if (c==stopCommand) {

     offsetItem.setText("");
     // waiting is still true while a download is pending or running, so reset ends it; otherwise
     // the clock is ticking and restart makes the counter wait for the next successful download.
     if (fetcher.waiting) {
       fetcher.reset();
     } else {
       counter.restart();
     }
     // Exit is not added here, since download adds it back when it finishes.
     form.removeCommand(stopCommand);
     form.addCommand(queryCommand);
     form.addCommand(optionsCommand);
     form.addCommand(statusCommand);
     form.addCommand(aboutCommand);
     form.setCommandListener(this);

   } else if (c==exitCommand) {
     fetcher.shutdown();
     counter.shutdown();
     // destroyApp calls shutdown on both threads a second time.
     destroyApp(false);
     notifyDestroyed();
   }

 }

  /**
   * Expects the offsets in record IDs 1 and 2. A new store gets two one-byte records holding 0,
   * which become IDs 1 and 2. On a store error, any offset not yet read keeps its default 0.
   */
  private void loadOffsets() {
     byte[] gmt={0};
     byte[] daylight={0};
     try {
       recordStore=RecordStore.openRecordStore("atomic",true);
       if(recordStore.getNumRecords()==0) {
	 recordStore.addRecord(gmt,0,1);
	 recordStore.addRecord(daylight,0,1);
       } else {
	 gmt=recordStore.getRecord(1);
	 daylight=recordStore.getRecord(2);
       }
       recordStore.closeRecordStore();
     } catch (RecordStoreException rse) {
       log("problem with initialising offsets\n" + rse);
     }
     // A stored byte is sign-extended, so -5 saved by saveOffsets reads back as -5.
     gmtOffset=gmt[0];
     daylightOffset=daylight[0];
  }

  private void saveOffsets() {
    try {
      recordStore=RecordStore.openRecordStore("atomic",true);
      // byteValue holds any value in the -12..12 range that readOffsets allows without change.
      byte[] gmt={(new Integer(gmtOffset)).byteValue()};
      byte[] daylight={(new Integer(daylightOffset)).byteValue()};
      // Overwrites the two records that loadOffsets created in a new store.
      recordStore.setRecord(1,gmt,0,gmt.length);
      recordStore.setRecord(2,daylight,0,daylight.length);
      recordStore.closeRecordStore();
    } catch (RecordStoreException rse) {
      log("problem with setting offset data\n" + rse);
    }
  }

  public void log(String s) {
    System.out.println(s);
  }

  /**
   * Animates progress by appending a dot every 100 ms on its own thread and emptying the text once
   * it passes 92 characters, that is, at the 93rd dot.
   */
  static class ProgressItem extends StringItem implements Runnable {

  // - Members

  public Thread thread;
  public boolean running;

  private final AtomicClock outer;

  // - Argument constructor

  public ProgressItem(AtomicClock clock) {
    super("","");
    outer=clock;
  }

  // - Restart the thread

  public void start() {
    running=true;
    thread=new Thread(this);
    thread.start();
  }

  // - Thread's run method
    
  public void run() {
    while(running) {
      setText(getText() + ".");
      if(getText().length()>92) {
	setText("");
      }
      try {
	Thread.sleep(100);
      } catch (InterruptedException ie) {}
    }
  }

  // - Attempt to stop and kill thread

  public void stop() {
    // Clearing running lets run leave its loop within one 100 ms sleep; the loop below spins until
    // the thread has ended, and only then is the text emptied.
    running=false;
    while(thread.isAlive()) {
    }
    thread=null;
    setText("");
  }

 }

 /**
  * Holds its own monitor in run and waits. Each wakeUp triggers exactly one download, and waiting
  * stays true from wakeUp until that download ends so that Stop can tell a fetch is in progress.
  */
 static class DownloadThread extends Thread {
 
   private StreamConnection connection;
   private InputStream input;
   private StringBuffer buffer;
   private boolean running;
   private boolean failed;
   private int current;
   private int count;
   private String result;
   private boolean waiting;

   private final AtomicClock outer;

   // - Constructor

   DownloadThread(AtomicClock clock) {
     outer=clock;
     connection=null;
     input=null;
     buffer=new StringBuffer();
     running=true;
     failed=false;
     waiting=false;
   }

   // - Thread's main method
   
   public synchronized void run() {
     // wait releases this object's monitor, which lets the synchronized wakeUp and shutdown get in
     // to notify.
     while(running) {
       try {
         wait();
       } catch (Exception e) {
         outer.log("Problem in Connect wait\n" + e);
       }
       // shutdown also notifies, so running is checked again before any download starts.
       if(running) {
         download();
       }
     }
   }

   // - Carry out download
   
   private void download() {
   
     try {
       connection=(StreamConnection)Connector.open("http://www.timesource.example/apps/clock/clock.php");
       input=connection.openInputStream();
       count=0;
       offsetItem.setText(DOWNLOADING);
       // Reads one byte at a time and casts each to a char, so the response is treated as
       // single-byte text.
       while((current=input.read())!=-1) {
         buffer.append((char)current);
         count++;
       }
       input.close();
       connection.close();
     } catch (Exception cex) {
       outer.log("Connection interrupted");
       // Closing here also covers the case where reset has already closed the stream and the read
       // throws.
       failed=true;
       close();
     }
     if(!failed) {
       result=buffer.toString();
       buffer=new StringBuffer();
       try {
         timeText=result;
         // The response must begin with "HH:MM:SS". Fields are read at positions 0-2, 3-5 and 6-8,
         // and shorter or non-numeric text throws into the catch below, which marks the download
         // failed.
         // The counter's lock keeps it from showing or advancing the fields while they are set.
         synchronized(outer.counter) {
           hour=Integer.parseInt(timeText.substring(0,2));
           minute=Integer.parseInt(timeText.substring(3,5));
           second=Integer.parseInt(timeText.substring(6,8));
           // Java's % keeps the sign of the dividend, so the next line folds negatives back.
           // Offset -5 with hour 03 gives -2, then 22; offset 6 with hour 20 gives 26 % 24 = 2.
           hour=(outer.chosenOffset+hour)%24;
           hour=(hour<0)?24+hour:hour;
         }
         result="";
	 // This starts the counter when it waits (first query, or after Stop), because signal does
	 // nothing once ready is set. Later downloads just overwrite hour, minute and second, and the
	 // running counter picks them up.
	 outer.counter.signal();
       } catch (Exception e) {
          failed=true;
       }
     }
     // Shows the failure, then clears the flag and the buffer so the next Query starts fresh.
     if(failed) {
       offsetItem.setText(FAILED_CONNECT);
       failed=false;
       buffer=new StringBuffer();
       connection=null;
       input=null;
     }
     // Runs on success and on failure: Exit comes back, the dots stop (blocking up to one 100 ms
     // step), and clearing waiting sends a later Stop to the counter instead.
     outer.form.addCommand(outer.exitCommand);
     outer.dots.stop();
     waiting=false;
   }

   // - Wake up

   private synchronized void wakeUp() {
     // Set before notify so that a Stop pressed straight after Query already sees a download as
     // pending.
     waiting=true;
     try {
       notify();
     } catch (Exception e) {
       outer.log("Application error 4");
     }
   }

   // - Reset on user cancellation

   private void reset() {
     waiting=false;
     buffer=new StringBuffer();
     // Closing ends a transfer in progress, so download returns and run lets go of its monitor at
     // once.
     close();
     connection=null;
     input=null;
   }

   // - Close the connection and its stream, if open

   private void close() {
     try {
       // Either reference may be null here; whatever exception results is swallowed, so close can
       // be called in any state.
       input.close();
     } catch (Exception e) {}
     try {
       connection.close();
     } catch (Exception e) {}
   }

   // - Shutdown

   private synchronized void shutdown() {
     waiting=false;
     // Clearing running before notify makes run skip the download and end its loop after it wakes.
     running=false;
     buffer=null;
     connection=null;
     input=null;
     // Wakes run from its wait so that it sees running cleared and ends.
     notify();
   }

 }

 /**
  * Ticks the downloaded time once a second while ready is true. signal sets ready and restart
  * clears it, and all three control methods share this object's monitor with run.
  */
 static class CounterThread extends Thread {
 
   private boolean running;
   private boolean ready;

   private final AtomicClock outer;

   // - Constructor

   CounterThread(AtomicClock clock) {
     outer=clock;
     running=true;
     ready=false;
   }

   // - Thread's run method

   public synchronized void run() {
     while(running) {
       // Blocks until a successful download signals. ready then stays true until Stop restarts the
       // counter, so the clock keeps ticking until then.
       while(!ready) {
         try {
          wait();
	 } catch (Exception e) {
          outer.log("Problem in Counter wait\n" + e);
	 }
       }
       if(running) {
         timeText=formatTwoDigits(hour) + ":" +
                  formatTwoDigits(minute) + ":" +
                  formatTwoDigits(second);

         offsetItem.setText(timeText + "  (" + zoneLabel + ")");

         // wait, unlike sleep, lets go of the monitor for the pause, so that signal, restart and
         // shutdown can enter while the clock ticks.
         try {
           wait(1000);
         } catch (Exception e) {
           outer.log("Atomic Clock interrupted\n" + e);
         }
         // Advances the local copy by one second after each pause, carrying into minutes and hours
         // and wrapping 23:59:59 to 00:00:00.
         second++;
         if(second==60) {
           minute++;
           second=0;
           if(minute==60) {
	      hour++;
	      minute=0;
	      if(hour==24) {
	        hour=0;
	      }
	    }
         }
       }
     }
   }

   // - Init next sequence

   private synchronized void signal() {
     // Only the first signal of a cycle sets ready and notifies; later calls leave the already
     // ticking counter alone.
     if(!ready) {
       ready=true;
       try {
         notify();
       } catch (Exception e) {
         outer.log("Application error 1");
       }
     }
   }

   // - Reset on user cancellation

   private synchronized void restart() {
     // notify cuts short the current one-second pause; run still advances second once, then sees
     // ready false and blocks until the next signal.
     running=true;
     ready=false;
     try {
       notify();
     } catch (Exception e) {
       outer.log("Application error 2");
     }
   }

   // - Shutdown

   private synchronized void shutdown() {
     // If the counter is blocked waiting for ready, it cannot regain the monitor until this method
     // returns. By then ready is true and running is false, so it leaves both loops. If it is
     // already ticking, it ends after its current pause.
     if(!ready) {
       try {
         notify();
       } catch (Exception e) {
         outer.log("Application error 3");
       }
       ready=true;
     }
     running=false;
   }

 }

}
