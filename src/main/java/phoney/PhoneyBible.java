/*
 * A Bible reader MIDlet whose constructor loads book names, interface words, help texts and
 * per-chapter verse counts from the Data.lst resource, then restores the last position, colours,
 * font and favourites from two record stores. Each screen method sets status first and then shows
 * its Displayable through displayItem, which registers this object as the command listener.
 * commandAction branches on status to decide what a command means, so status must always name the
 * screen on show. The position fields are shared with BibleCanvas. destroyApp writes settings and
 * favourites back in the same layout the constructor reads.
 */
package phoney;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PhoneyBible extends MIDlet implements CommandListener, ItemStateListener {
   public static final boolean DEBUG = false;

   /**
    * helpScreen reads helpWords[status], so the seven values below HELP line up with the seven
    * helpWords entries; HELP itself is never used as an index because the help screen carries no
    * help command.
    */
   public static final int SETUP = 0, CHANGE_BOOK = 1, CHANGE_FONT = 2, CHANGE_B_COLOR = 3, CHANGE_F_COLOR = 4, BIBLE = 5, FAV_LIST = 6, HELP = 7;

   //data from Data.lst - mostly constant unless words change
   public String phoneyVersion = "3.0";
   /**
    * Book names in Data.lst order; a book's position here is the index used by currentBook,
    * lengths and each favourite.
    */
   public String[] bookList;
   /**
    * lengths[book][chapter] holds the verse count, so lengths[book].length is the chapter count of
    * that book.
    */
   public int[][] lengths;
   /**
    * Interface labels picked by fixed index, such as 1 for go, 3 for the book label and 22 for
    * back.
    */
   public String[] words = new String[24];
   public String[] helpWords = new String[7];

   /**
    * Names the screen on show and selects the branch commandAction takes.
    */
   protected int status;
   /**
    * The status that was current when help opened, used by the HELP branch to rebuild that screen
    * on back.
    */
   protected int helpFrom;

   //saved info
   public int currentBook = 0;
   /**
    * Chapter and verse are zero-based here and shown one higher in the setup form and the
    * favourites list.
    */
   public int currentChap = 0;
   public int currentVerse = 0;
   public Font theFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   public Font verseFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   /**
    * An index into the 64-colour palette of getColor; 63 maps to {255, 255, 255} and 0 to {0, 0,
    * 0}.
    */
   public int backgroundColor = 63;
   public int foregroundColor = 0;

   /**
    * One chooser serves both colour screens; status tells which colour its result is stored into.
    */
   protected BibleColorCanvas colorChooser;
   protected BibleCanvas canvas;
   protected Command go, favList, changeBook, changeFont, changeBColor, changeFColor, helpCom, back, delFav, addFav;
   protected TextField chapterField, verseField;
   protected Form setupForm;
   protected StringItem bookField;
   protected ChoiceGroup size, face, style;
   /**
    * Reused for the book list and the favourites list, so selection handling must read it under
    * the matching status.
    */
   protected List list;
   /**
    * Each element is an int[3] of book, chapter and verse, zero-based.
    */
   protected Vector favs = new Vector();

   public PhoneyBible() {
      //load constants
      try {
         // Data.lst layout: a book count, that many UTF names, 24 words, 7 help texts, then a book
         // count again and, for each book, a chapter count followed by one verse count per
         // chapter.
         DataInputStream is = new DataInputStream(getClass().getResourceAsStream("Data.lst"));

         bookList = new String[is.readInt()];
         for(int i = 0; i < bookList.length; i++)
            bookList[i] = is.readUTF().trim();

         for(int i = 0; i < words.length; i++)
            words[i] = is.readUTF();

         for(int i = 0; i < helpWords.length; i++)
            helpWords[i] = is.readUTF();

         lengths = new int[is.readInt()][];
         for(int i = 0; i < lengths.length; i++) {
            lengths[i] = new int[is.readInt()];
            for(int j = 0; j < lengths[i].length; j++)
               lengths[i][j] = is.readInt();
         }
      } catch(IOException ioe) {
         // Without the tables nothing else can be built, so the MIDlet saves through destroyApp,
         // which ends it, and returns before settings, commands or screens are made.
         destroyApp(true);
         return;
      }

      //load settings
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("Settings", true);
         // Record 1 holds eight ints in the order destroyApp writes them: book, chapter, verse,
         // background, foreground, face, style, size.
         DataInputStream loading = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         currentBook = loading.readInt();
         currentChap = loading.readInt();
         currentVerse = loading.readInt();
         backgroundColor = loading.readInt();
         foregroundColor = loading.readInt();
         // Java evaluates arguments left to right, so the three reads give face, style and size,
         // matching both getFont's parameter order and the write order.
         theFont = Font.getFont(loading.readInt(), loading.readInt(), loading.readInt());
         store.closeRecordStore();
      } catch (Exception e) {
         // On the first run there is no record 1. The store is closed first, as an open store
         // can't be deleted.
         try {
            if (store != null)
               store.closeRecordStore();
            RecordStore.deleteRecordStore("Settings");
         } catch (RecordStoreException rse) {
         }
      }

      // A restored index past the end of the loaded tables falls back to 0, which keeps the
      // lengths lookups below in range.
      if(currentBook >= lengths.length) {
         currentBook = 0;
      }

      if(currentChap >= lengths[currentBook].length) {
         currentChap = 0;
      }

      if(currentVerse >= lengths[currentBook][currentChap]) {
         currentVerse = 0;
      }

      //load favorites
      try {
         store = RecordStore.openRecordStore("Favorites", true);
         // Each favourite is one record of three ints (book, chapter, verse). destroyApp rebuilds
         // the store, so their record IDs run from 1 in the order destroyApp adds them.
         for (int id = 1; id < store.getNextRecordID(); id++) {
            DataInputStream loading = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
            favs.addElement(new int[] {loading.readInt(), loading.readInt(), loading.readInt()});
         }
         store.closeRecordStore();
      } catch (Exception e) {
         try {
            RecordStore.deleteRecordStore("Favorites");
         } catch (RecordStoreException rse) {
         }
      }

      // Labels come from words; on screens holding both, the lower priority numbers put go ahead
      // of the screen commands.
      go = new Command(words[1], Command.OK, 1);
      favList = new Command(words[2], Command.SCREEN, 2);
      changeBook = new Command(words[3], Command.SCREEN, 3);
      changeFont = new Command(words[4], Command.SCREEN, 4);
      changeBColor = new Command(words[5], Command.SCREEN, 5);
      changeFColor = new Command(words[6], Command.SCREEN, 6);
      helpCom = new Command(words[7], Command.HELP, 7);
      back = new Command(words[22], Command.BACK, 8);
      delFav = new Command(words[23], Command.CANCEL, 2);
      addFav = new Command(words[8], Command.SCREEN, 1);

      colorChooser = new BibleColorCanvas(this);
      canvas = new BibleCanvas(this);
      // Only the reading canvas gets the add-favourite command; its other commands are added by
      // displayItem.
      canvas.addCommand(addFav);

      setupScreen();
   }

   /**
    * The form is built once and afterwards only refreshed, so the same TextField objects stay the
    * ones itemStateChanged compares against.
    */
   public void setupScreen() {
      if(setupForm == null) {
         setupForm = new Form(words[0] + " "  + phoneyVersion);
      
         bookField = new StringItem(words[3] + ":", bookList[currentBook]);
         setupForm.append(bookField);
      
         // The field shows the one-based chapter and takes at most 3 digits; the verse field below
         // allows 5.
         chapterField = new TextField(words[9] + ":", String.valueOf(currentChap + 1), 3, TextField.NUMERIC);
         setupForm.append(chapterField);

         verseField = new TextField(words[10] + ":", String.valueOf(currentVerse + 1), 5, TextField.NUMERIC);
         setupForm.append(verseField);

         // Typing in either field calls itemStateChanged, which updates the current position
         // straight away instead of waiting for go.
         setupForm.setItemStateListener(this);
         setupForm.addCommand(favList);
         setupForm.addCommand(changeBook);
         setupForm.addCommand(changeFont);
         setupForm.addCommand(changeBColor);
         setupForm.addCommand(changeFColor);
      } else {  //refresh the fields with the current position
         bookField.setText(bookList[currentBook]);
         chapterField.setString(String.valueOf(currentChap + 1));
         verseField.setString(String.valueOf(currentVerse + 1));
      }
     
      status = SETUP;
      displayItem(setupForm, true);
   }

   public void helpScreen() {
      Form help = new Form(words[7]);
      // The text is chosen from the status of the screen being left, and that status is stored in
      // helpFrom before being replaced.
      help.append(new StringItem("", helpWords[status]));
      helpFrom = status;
      status = HELP;
      displayItem(help);
   }

   public void changeBook() {
      // An implicit list reports a pick as List.SELECT_COMMAND, which the CHANGE_BOOK branch reads
      // with getSelectedIndex.
      list = new List(words[11], List.IMPLICIT);
      for(int i = 0; i < bookList.length; i++)
         list.append(bookList[i], null);
      status = CHANGE_BOOK;
      displayItem(list);
   }

   public void changeFont() {
      Form font = new Form(words[12]);
      // Choice positions are fixed: size 0 to 2 is small, medium, large; face 0 is monospace and 1
      // proportional; style flag 0 is bold and flag 1 italic. commandAction maps them back the
      // same way.
      size = new ChoiceGroup(words[13], Choice.EXCLUSIVE, new String[]{words[14], words[15], words[16]}, null);
      face = new ChoiceGroup(words[4], Choice.EXCLUSIVE, new String[]{words[17], words[18]}, null);
      style = new ChoiceGroup(words[19], Choice.MULTIPLE, new String[]{words[20], words[21]}, null);

      // The switches preselect the current font; a value matching no case, such as a system face
      // or a style with underline, leaves that group as the device set it.
      switch (theFont.getSize()) {
         case Font.SIZE_SMALL:
            size.setSelectedIndex(0, true);
            break;
         case Font.SIZE_MEDIUM:
            size.setSelectedIndex(1, true);
            break;
         case Font.SIZE_LARGE:
            size.setSelectedIndex(2, true);
            break;
      }
      
      switch (theFont.getFace()) {
         case Font.FACE_MONOSPACE:
            face.setSelectedIndex(0, true);
            break;
         case Font.FACE_PROPORTIONAL:
            face.setSelectedIndex(1, true);
            break;
      }
      
      switch (theFont.getStyle()) {
         case Font.STYLE_PLAIN:
            style.setSelectedFlags(new boolean[]{false, false});
            break;
         case Font.STYLE_BOLD:
            style.setSelectedFlags(new boolean[]{true, false});
            break;
         case Font.STYLE_ITALIC:
            style.setSelectedFlags(new boolean[]{false, true});
            break;
         // Bold and italic are separate bits, so their sum is the combined style value.
         case (Font.STYLE_BOLD + Font.STYLE_ITALIC):
            style.setSelectedFlags(new boolean[]{true, true});
            break;
      }
      font.append(size);
      font.append(face);
      font.append(style);
      status = CHANGE_FONT;
      displayItem(font, true);
   }
   
   public void changeBColor() {
      // The chooser starts on the stored index; go reads getSelectedColor back into
      // backgroundColor.
      colorChooser.setSelectedColor(backgroundColor);
      status = CHANGE_B_COLOR;
      displayItem(colorChooser, true);
   }

   public void changeFColor() {
      colorChooser.setSelectedColor(foregroundColor);
      status = CHANGE_F_COLOR;
      displayItem(colorChooser, true);
   }

   public void bibleScreen() {
      status = BIBLE;  
      displayItem(canvas);
   }

   public void favsScreen() {
      list = new List(words[2], List.IMPLICIT);
      Enumeration e = favs.elements();
      while(e.hasMoreElements()) {
         int[] fav = (int[])e.nextElement();
         // There is one row per favs element, in the same order, which selection and deletion
         // under FAV_LIST rely on. Like the setup form, rows count chapters and verses from 1.
         list.append(bookList[fav[0]] + " " + (fav[1] + 1) + ":" + (fav[2] + 1), null);
      }
      list.addCommand(delFav);
      status = FAV_LIST;
      displayItem(list);
   }

   /**
    * The help check reads status, so callers must set status before calling; the help screen gets
    * no help command.
    */
   public void displayItem(Displayable dis) {
      dis.setCommandListener(this);
      if(status != HELP) {
         dis.addCommand(helpCom);
      }
      dis.addCommand(back);
      Display.getDisplay(this).setCurrent(dis);
   }
   
   /**
    * Screens that apply a change or jump somewhere pass true to get the go command.
    */
   public void displayItem(Displayable dis, boolean goButton) {
      if(goButton)
         dis.addCommand(go);
      displayItem(dis);
   }
   
   //calculate the color for the 4*4*4 palette.
   public int[] getColor(int index) {
      if(index >= 64) {
         // Indices of 64 and above wrap, so 70 is treated as 6 and gives {170, 85, 0}.
         index %= 64;
      }
      int[] color = new int[3];
      color[0] = (index % 4) * 85;
      index /= 4;
      color[1] = (index % 4) * 85;
      index /= 4;
      color[2] = index * 85;	
      return color;
   }

   /**
    * Stores c into whichever colour the current screen edits and goes back to setup; under any
    * other status it does nothing.
    */
   public void changeColor(int c) {
      switch (status) {
         case CHANGE_B_COLOR:
            backgroundColor = c;
            setupScreen();
            break;
         case CHANGE_F_COLOR:
            foregroundColor = c;
            setupScreen();
      }
   }
   
   /**
    * The same Command object means different things on different screens, so each branch checks c
    * only against the commands its own screen carries.
    */
   public void commandAction(Command c, Displayable d) {
      switch(status) {
         case SETUP:
            if (c == back) {
               destroyApp(true);
               notifyDestroyed();
            } else if (c == go) {
               bibleScreen();
            } else if (c == changeBook) {
               changeBook();
            } else if (c == changeFont) {
               changeFont();
            } else if (c == changeBColor) {
               changeBColor();
            } else if (c == changeFColor) {
               changeFColor();
            } else if (c == helpCom) {
               helpScreen();
            } else if (c == favList) {
               favsScreen();
            }
            break;
         case CHANGE_BOOK:
            if(c == List.SELECT_COMMAND) {
               // A new book starts at its first chapter and verse, since the old chapter and verse
               // may not exist in it.
               currentBook = list.getSelectedIndex();
               currentChap = 0;
               currentVerse = 0;
               setupScreen();
            } else if (c == back) {
               setupScreen();
            } else if (c == helpCom) {
               helpScreen();
            }
            break;
         case CHANGE_FONT:
            if (c == go) {
               // Each part starts from the current font, so an unmatched selection keeps the old
               // value.
               int fSize = theFont.getSize();
               switch (size.getSelectedIndex()) {
                  case 0:  // small size
                     fSize = Font.SIZE_SMALL;
                     break;
                  case 1:  // medium size
                     fSize = Font.SIZE_MEDIUM;
                     break;
                  case 2:  // large size
                     fSize = Font.SIZE_LARGE;
                     break;
               }
            
               int fFace = theFont.getFace();
               switch (face.getSelectedIndex()) {
                  case 0:  // monospaced font
                     fFace = Font.FACE_MONOSPACE;
                     break;
                  case 1:  // proportional font
                     fFace = Font.FACE_PROPORTIONAL;
                     break;
               }
            
               int fStyle;
               if(style.isSelected(0) && style.isSelected(1))
                  fStyle = Font.STYLE_BOLD + Font.STYLE_ITALIC;
               else if (style.isSelected(0) && !style.isSelected(1))
                  fStyle = Font.STYLE_BOLD;
               else if (!style.isSelected(0) && style.isSelected(1))
                  fStyle = Font.STYLE_ITALIC;
               else 
                  fStyle = Font.STYLE_PLAIN;
            
               theFont = Font.getFont(fFace, fStyle, fSize);
               // The canvas is told only after theFont holds the new font.
               canvas.changeFont();
               setupScreen();
            } else if (c == back) {
               setupScreen();
            } else if (c == helpCom) {
               helpScreen();
            }
            break;
         case CHANGE_B_COLOR:
            // Go stores the chooser's colour and returns to setup; back returns without storing.
            if (c == go) {
               backgroundColor = colorChooser.getSelectedColor();
               setupScreen();
            }
            if (c == back) {
               setupScreen();
            } else if (c == helpCom) {
               helpScreen();
            }
            break;
         case CHANGE_F_COLOR:
            if (c == go) {
               foregroundColor = colorChooser.getSelectedColor();
               setupScreen();
            }
            if (c == back) {
               setupScreen();
            } else if (c == helpCom) {
               helpScreen();
            }
            break;
         case BIBLE:
            if(c == addFav) {
               canvas.findVerse();
               // Duplicates are not checked, so the same verse can be added more than once. New
               // favourites live only in favs until destroyApp writes them out.
               favs.addElement(new int[]{currentBook, currentChap, currentVerse});
            } else if (c == back) {
               canvas.findVerse();
               setupScreen();
            } else if (c == helpCom) {
               helpScreen();
            }
            break;
         case FAV_LIST:
            if(c == List.SELECT_COMMAND) {
               // Row and favs index match, so the row number picks the triple that is copied into
               // the current position before the canvas jumps to it.
               int[] fav = (int[])favs.elementAt(list.getSelectedIndex());
               currentBook = fav[0];
               currentChap = fav[1];
               currentVerse = fav[2];
               canvas.goVerse();
               bibleScreen();
            } else if (c == delFav && list.getSelectedIndex() != -1) {
               // The favs entry and the list row share an index. The favs element is removed
               // first, while the list is still unchanged, so both calls get the same selected
               // index. An empty list has no selected index, and nothing is deleted.
               favs.removeElementAt(list.getSelectedIndex());
               list.delete(list.getSelectedIndex());
            } else if (c == back) {
               setupScreen();
            } else if (c == helpCom) {
               helpScreen();
            }
            break;
         case HELP:
            if (c == back) {
               // Back rebuilds the screen that opened help, so lists and the font form are created
               // afresh; other commands are ignored here.
               switch(helpFrom) {
                  case SETUP:
                     setupScreen();
                     break;
                  case CHANGE_BOOK:
                     changeBook();
                     break;
                  case CHANGE_FONT:
                     changeFont();
                     break;
                  case CHANGE_B_COLOR:
                     changeBColor();
                     break;
                  case CHANGE_F_COLOR:
                     changeFColor();
                     break;
                  case BIBLE:
                     bibleScreen();	
                     break;
                  case FAV_LIST:
                     favsScreen();
                     break;
               }
            }
            break;
      }
   }
   
   public void itemStateChanged(Item i) {
      if (i == chapterField) {
         int selChap = currentChap;
         // An empty field, or a lone minus sign, keeps the chapter until a number is typed.
         try {
            selChap = Integer.parseInt(chapterField.getString()) - 1;
         } catch (NumberFormatException nfe) {
         }
         // An entry past the last chapter is capped and written back to the field. For a book of
         // 50 chapters, typing 60 sets currentChap to 49 and shows 50. An entry below 1 gives the
         // first chapter.
         if(selChap >= lengths[currentBook].length) {
            currentChap = lengths[currentBook].length - 1;
            chapterField.setString(String.valueOf(currentChap + 1));
         } else {
            currentChap = Math.max(selChap, 0);
         }
      }
      // Both checks can run on one call, but the form reports one item at a time, so only one
      // branch applies in practice.
      if (i == verseField) {
         int selVerse = currentVerse;
         try {
            selVerse = Integer.parseInt(verseField.getString()) - 1;
         } catch (NumberFormatException nfe) {
         }
         // Verses get the same caps, checked against the verse count of the current chapter.
         if(selVerse >= lengths[currentBook][currentChap]) {
            currentVerse = lengths[currentBook][currentChap] - 1;
            verseField.setString(String.valueOf(currentVerse + 1));
         } else {
            currentVerse = Math.max(selVerse, 0);
         }
         // The canvas is moved only when the verse changes; a chapter edit alone updates
         // currentChap without calling it.
         canvas.goVerse();
      }
   }
   
   /**
    * Settings and favourites are written in separate blocks, so a failure in the first still lets
    * the favourites be saved.
    */
   public void destroyApp(boolean uncon) {
      try {
         ByteArrayOutputStream saving = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(saving);
         dos.writeInt(currentBook);
         dos.writeInt(currentChap);
         dos.writeInt(currentVerse);
         dos.writeInt(backgroundColor);
         dos.writeInt(foregroundColor);
         dos.writeInt(theFont.getFace());
         dos.writeInt(theFont.getStyle());
         dos.writeInt(theFont.getSize());
         dos.close();
         byte[] saved = saving.toByteArray();
         // The constructor deletes this store when record 1 can't be read, so a store without
         // records is new and its first added record becomes ID 1.
         RecordStore store = RecordStore.openRecordStore("Settings", true);
         if (store.getNumRecords() < 1) {
            store.addRecord(saved, 0, saved.length);
         } else {
            store.setRecord(1, saved, 0, saved.length);
         }
         store.closeRecordStore();
      } catch (RecordStoreException rse) {
      } catch (IOException ioe) {
      }
   
      try {
         // Deleting and recreating the store gives the favourites consecutive IDs starting at 1 in
         // favs order, which the constructor's loading loop walks.
         RecordStore.deleteRecordStore("Favorites");
         RecordStore store = RecordStore.openRecordStore("Favorites", true);
         Enumeration e = favs.elements();
         while(e.hasMoreElements()) {
            int[] fav = (int[])e.nextElement();
            ByteArrayOutputStream saving = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(saving);
            dos.writeInt(fav[0]);
            dos.writeInt(fav[1]);
            dos.writeInt(fav[2]);
            dos.close();
            byte[] saved = saving.toByteArray();
            store.addRecord(saved, 0, saved.length);
         }
         store.closeRecordStore();
      } catch (RecordStoreException rse) {
      } catch (IOException ioe) {
      }
      // Every path through destroyApp ends here, including the failure path in the constructor.
      notifyDestroyed();
   }
   
   /**
    * All setup happens in the constructor, so starting or resuming needs no work here.
    */
   public void startApp() {
   }

   public void pauseApp() {
   }
}
