/*
 * Runs PhoneyBible in MicroEmulator's headless host and drives it as a user would: it fires its
 * commands, types into its fields and presses keys on its canvases, then checks the setup form,
 * the reader, favourites, fonts, palette, help and saved state. start() launches the MIDlet and
 * keeps it in app, and every helper acts on that instance; destroy() ends it after each test.
 * current() first lets the display finish every queued event, so commands and asserts see the
 * screen those events left. Most tests use "memory" record stores, while the persistence tests use
 * "file" stores, which startFresh() empties first.
 */
package phoney;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives PhoneyBible as a user does, started by MicroEmulator's headless host. The host paints
 * nothing without a window, so paint() draws the reader as the window would.
 */
public class PhoneyBibleTest {

    /**
     * The MIDlet under test: start() sets it and destroy() clears it, so every helper needs
     * start() to have run first.
     */
    PhoneyBible app;

    /**
     * "--rms" picks memory or file record stores. The system class loader loads the MIDlet, so the
     * cast below names the same PhoneyBible class this test was compiled against.
     */
    PhoneyBible start(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "phoney.PhoneyBible"});
        // Headless.main has just made this MIDlet current, so the bridge returns the instance that
        // was started.
        app = (PhoneyBible) MIDletBridge.getCurrentMIDlet();
        return app;
    }

    /** Ends the app as the host does, so that it saves into its own record stores, not the next start's. */
    @After
    public void destroy() throws Exception {
        // Skipped when no app is running, for example after a test that has already called
        // destroy() itself.
        if (app != null)
            MIDletBridge.getMIDletAccess(app).destroyApp(true);
        // Cleared so that the @After call following a test's own destroy() does not end the same
        // MIDlet twice.
        app = null;
    }

    /** Starts with empty file record stores, which persist across starts. */
    PhoneyBible startFresh() throws Exception {
        // listFiles gives null when the directory does not exist yet, which the loop condition
        // allows for; only files inside each suite directory are deleted.
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] stores = suites[i].isDirectory() ? suites[i].listFiles() : new File[0];
            for (int j = 0; j < stores.length; j++)
                stores[j].delete();
        }
        // The stores are now empty, so the app starts from its defaults but saves to files that a
        // later start("file") reads back.
        return start("file");
    }

    /** Waits until the display has handled every event queued so far, then returns what it shows. */
    Displayable current() throws Exception {
        // The Runnable below is queued behind every event already posted, so once it has run,
        // those events have been handled.
        final Object done = new Object();
        final boolean[] ran = {false};
        // The lock is taken before callSerially, so the Runnable cannot notify until this thread
        // is waiting and has released the lock.
        synchronized (done) {
            Display.getDisplay(app).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            // The flag guards against spurious wakeups; the 5-second timeout only makes the loop
            // re-check it, so waiting goes on until the Runnable runs.
            while (!ran[0])
                done.wait(5000);
        }
        return Display.getDisplay(app).getCurrent();
    }

    void command(javax.microedition.lcdui.Command c) throws Exception {
        // The shown screen is passed as the source, as the host would, after earlier events have
        // settled.
        app.commandAction(c, current());
    }

    void type(javax.microedition.lcdui.TextField field, String text) {
        // A programmatic setString does not notify the item listener, so the listener is called
        // directly, as a user's edit would trigger it.
        field.setString(text);
        app.itemStateChanged(field);
    }

    /** Presses a key; the reader is then painted, as the window does on its repaint(). */
    void press(Canvas canvas, int key) throws Exception {
        // Only the reader is painted afterwards; any canvas other than these two fails the cast
        // below.
        if (canvas instanceof BibleCanvas) {
            ((BibleCanvas) canvas).keyPressed(key);
            paint();
        } else {
            ((BibleColorCanvas) canvas).keyPressed(key);
        }
    }

    void pressGame(Canvas canvas, int action) throws Exception {
        // Maps a game action such as Canvas.UP to this canvas's own key code.
        press(canvas, canvas.getKeyCode(action));
    }

    Image paint() throws Exception {
        // Off-screen image the size of the reader; the assert below also confirms that the reader
        // is the screen being shown.
        Image image = Image.createImage(app.canvas.getWidth(), app.canvas.getHeight());
        assertSame(app.canvas, current());
        app.canvas.paint(image.getGraphics());
        return image;
    }

    String topLine() throws Exception {
        paint();
        // split holds the chapter's wrapped lines and offSet indexes the top one; they are read
        // after painting.
        return app.canvas.split[app.canvas.offSet];
    }

    /** The painted top line holds the verse's number. */
    void assertTop(String verse) throws Exception {
        String top = topLine();
        // Spaces pad both sides, so verse "2" matches "2 And…" at the start of a line but not "25"
        // or "12".
        assertTrue(top, (" " + top).indexOf(" " + verse + " ") != -1);
    }

    void assertSetup(String book, String chapter, String verse) throws Exception {
        assertSame(app.setupForm, current());
        assertEquals(book, app.bookField.getText());
        assertEquals(chapter, app.chapterField.getString());
        assertEquals(verse, app.verseField.getString());
    }

    @Test
    public void startShowsSetupFormAtGenesisOne() throws Exception {
        // Memory stores start empty, so this shows the defaults: Genesis 1:1.
        start("memory");
        assertEquals("PhoneyBible 3.0", current().getTitle());
        assertSetup("Genesis", "1", "1");
    }

    @Test
    public void choosingBookRestartsAtItsFirstVerse() throws Exception {
        start("memory");
        // The chapter set here is dropped when a new book is chosen, which resets chapter and
        // verse to 1.
        type(app.chapterField, "2");
        command(app.changeBook);
        List books = (List) current();
        assertEquals("Genesis", books.getString(0));
        books.setSelectedIndex(1, true);
        command(List.SELECT_COMMAND);
        assertSetup("Exodus", "1", "1");
    }

    @Test
    public void typedChapterAndVerseAreCappedToTheChapters() throws Exception {
        // The fields are 1-based and currentChap and currentVerse are 0-based: chapter "2" gives 1
        // and verse "7" gives 6. Empty or unparsable text leaves them alone, and values below 1
        // give 0. With chapter "9" and verse "99", both are capped to the last chapter and its
        // last verse, and the fields are rewritten to "2" and "25".
        start("memory");
        type(app.chapterField, "2");
        type(app.verseField, "7");
        assertEquals(1, app.currentChap);
        assertEquals(6, app.currentVerse);
        type(app.chapterField, ""); // cleared to type anew: no change
        type(app.verseField, "-");
        assertEquals(1, app.currentChap);
        assertEquals(6, app.currentVerse);
        type(app.chapterField, "0");
        type(app.verseField, "-3");
        assertEquals(0, app.currentChap);
        assertEquals(0, app.currentVerse);
        type(app.chapterField, "9");
        type(app.verseField, "99");
        assertSetup("Genesis", "2", "25");
        assertEquals(1, app.currentChap);
        assertEquals(24, app.currentVerse);
    }

    @Test
    public void goOpensReaderAtVerseWrappedToWidth() throws Exception {
        start("memory");
        type(app.chapterField, "2");
        type(app.verseField, "3");
        command(app.go);
        assertTop("3");
        StringBuffer text = new StringBuffer();
        // Every wrapped line fits in nChars characters, and joining the lines gives back the whole
        // chapter from verse 1 to verse 25.
        for (int i = 0; i < app.canvas.split.length; i++) {
            String line = app.canvas.split[i];
            assertTrue(line, line.length() <= app.canvas.nChars);
            // a line breaks after a space, so no word is cut
            assertTrue(line, i == app.canvas.split.length - 1 || line.endsWith(" "));
            text.append(line);
        }
        assertTrue(text.toString().startsWith("1 Thus the heavens and the earth were finished"));
        assertTrue(text.toString().endsWith("25 And they were both naked, the man and his wife, and were not ashamed."));
    }

    @Test
    public void readerKeysMoveAcrossChaptersAndBooks() throws Exception {
        start("memory");
        command(app.go);
        BibleCanvas c = app.canvas;
        // DOWN and UP scroll one line; '7' and '1' step to the next and previous verse, '9' and
        // '3' a page of nLines down and up. At the ends these cross into the neighbouring chapter
        // or book, except before the very first verse.
        assertTrue(topLine().startsWith("1 In the beginning"));
        pressGame(c, Canvas.DOWN);
        assertEquals(1, c.offSet);
        pressGame(c, Canvas.UP);
        pressGame(c, Canvas.UP); // top of the first chapter of the first book: stays
        assertEquals(0, app.currentChap);
        assertEquals(0, c.offSet);
        press(c, '7');
        assertTop("2");
        press(c, '1');
        assertEquals(0, c.offSet);
        press(c, '9');
        assertEquals(c.nLines, c.offSet);
        press(c, '3');
        assertEquals(0, c.offSet);
        press(c, '1'); // first verse of the first book: stays
        assertTrue(topLine().startsWith("1 In the beginning"));

        // RIGHT opens the next chapter and, after a book's last chapter, the next book's first
        // chapter; LEFT goes back a chapter.
        pressGame(c, Canvas.RIGHT);
        assertTrue(topLine().startsWith("1 Thus the heavens"));
        pressGame(c, Canvas.RIGHT);
        assertEquals(1, app.currentBook);
        assertTrue(topLine().startsWith("1 Now these are the names"));
        pressGame(c, Canvas.UP); // up from the top of Exodus 1: last verse of Genesis 2
        assertEquals(0, app.currentBook);
        assertTop("25");
        press(c, '7'); // past the last verse of the book: Exodus 1
        assertTrue(topLine().startsWith("1 Now these are the names"));
        press(c, '3'); // a page up at the top: last verse of Genesis 2
        assertTop("25");
        press(c, '9'); // on the last page: Exodus 1
        assertEquals(1, app.currentBook);
        pressGame(c, Canvas.LEFT);
        assertEquals(0, app.currentBook);
        assertEquals(1, app.currentChap);
        assertTrue(topLine().startsWith("1 Thus the heavens"));
        press(c, '1'); // first verse of Genesis 2: last verse of Genesis 1
        assertTop("31");
        // Scrolls line by line to the last line, so the DOWN after it moves past the end into the
        // next chapter.
        while (c.offSet < c.split.length - 1)
            pressGame(c, Canvas.DOWN);
        pressGame(c, Canvas.DOWN); // past the last line: Genesis 2
        assertTrue(topLine().startsWith("1 Thus the heavens"));

        press(c, '7');
        press(c, '7');
        assertTop("3");
        // Back shows the setup form at the reader's position, here Genesis 2:3.
        command(app.back);
        assertSetup("Genesis", "2", "3");
    }

    @Test
    public void findVerseTakesFirstNumberAtOrBelowTopElseLastVerse() throws Exception {
        start("memory");
        command(app.go);
        BibleCanvas c = app.canvas;
        topLine();
        // "earth. 2 And the earth was": the first number on the line, not the top verse's
        c.offSet = 2;
        c.findVerse();
        assertEquals(1, app.currentVerse);
        // a top line with no number: the first one below it
        c.offSet = 3;
        c.findVerse();
        assertEquals(2, app.currentVerse);
        // no number from the top line down: the chapter's last verse
        c.offSet = c.split.length - 1;
        c.findVerse();
        // No number on the last line or below it, so the result is the last verse of Genesis 1:
        // verse 31, index 30.
        assertEquals(30, app.currentVerse);
    }

    @Test
    public void favouritesAreAddedListedOpenedAndDeleted() throws Exception {
        start("memory");
        // With the list empty, delFav changes nothing.
        command(app.favList);
        command(app.delFav); // nothing to delete
        assertEquals(0, ((List) current()).size());
        command(app.back);
        command(app.go);
        BibleCanvas c = app.canvas;
        topLine();
        command(app.addFav);
        press(c, '7');
        command(app.addFav);
        press(c, '9');
        press(c, '9');
        command(app.addFav);
        // The entries are int arrays holding book, chapter and verse, 0-based, so {0, 0, 1} is
        // listed as "Genesis 1:2". The third entry is two pages down, and its verse is read back
        // rather than assumed.
        int[] third = (int[]) app.favs.elementAt(2);
        command(app.back);
        command(app.favList);
        List favs = (List) current();
        assertEquals("Genesis 1:1", favs.getString(0));
        assertEquals("Genesis 1:2", favs.getString(1));
        assertEquals("Genesis 1:" + (third[2] + 1), favs.getString(2));

        // the second, in the chapter still loaded and scrolled down
        favs.setSelectedIndex(1, true);
        command(List.SELECT_COMMAND);
        assertTop("2");

        command(app.back);
        command(app.favList);
        favs = (List) current();
        favs.setSelectedIndex(0, true);
        // Deleting the selected first entry updates both the shown list and the favs vector.
        command(app.delFav);
        assertEquals(2, favs.size());
        assertEquals("Genesis 1:2", favs.getString(0));
        assertEquals(2, app.favs.size());
    }

    @Test
    public void fontFormShowsFontAndGoRewrapsCurrentChapter() throws Exception {
        start("memory");
        BibleCanvas c = app.canvas;
        type(app.chapterField, "2");
        command(app.changeFont);
        // The font form opens at index 1 for both size and face, with no style ticked.
        assertEquals(1, app.size.getSelectedIndex());
        assertEquals(1, app.face.getSelectedIndex());
        assertTrue(!app.style.isSelected(0) && !app.style.isSelected(1));
        int mediumChars = c.nChars;
        app.size.setSelectedIndex(0, true);
        app.face.setSelectedIndex(0, true);
        app.style.setSelectedIndex(0, true);
        // Go on the font form applies small, monospace and bold, returns to the setup form and
        // rewraps, so nChars changes; the next go opens chapter 2 at its top.
        command(app.go);
        assertSame(app.setupForm, current());
        assertEquals(Font.SIZE_SMALL, app.theFont.getSize());
        assertEquals(Font.FACE_MONOSPACE, app.theFont.getFace());
        assertEquals(Font.STYLE_BOLD, app.theFont.getStyle());
        assertTrue(c.nChars != mediumChars);
        command(app.go);
        assertTrue(topLine().startsWith("1 Thus the heavens"));

        command(app.back);
        command(app.changeFont);
        assertEquals(0, app.size.getSelectedIndex());
        assertEquals(0, app.face.getSelectedIndex());
        assertTrue(app.style.isSelected(0) && !app.style.isSelected(1));
    }

    @Test
    public void paletteSetsReaderColours() throws Exception {
        start("memory");
        BibleColorCanvas palette = app.colorChooser;
        command(app.changeBColor);
        assertSame(palette, current());
        // There are 64 colours in 8 columns. Background starts at 63, the last cell. RIGHT wraps
        // to 56 in the first column and UP moves to 48, which FIRE chooses.
        assertEquals(63, palette.getSelectedColor());
        pressGame(palette, Canvas.RIGHT); // wraps to the first column
        pressGame(palette, Canvas.UP);
        pressGame(palette, Canvas.FIRE);
        assertEquals(48, app.backgroundColor);
        assertSame(app.setupForm, current());

        command(app.changeFColor);
        // Foreground starts at 0; LEFT wraps to 7 in the last column and DOWN moves to 15. Go
        // confirms the choice like FIRE does.
        assertEquals(0, palette.getSelectedColor());
        pressGame(palette, Canvas.LEFT); // wraps to the last column
        pressGame(palette, Canvas.DOWN);
        command(app.go);
        assertEquals(15, app.foregroundColor);
        assertSame(app.setupForm, current());

        command(app.go);
        Image image = paint();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        boolean text = false;
        for (int i = 0; i < pixels.length; i++)
            text |= (pixels[i] & 0xffffff) == 0xffff00;
        // By getColor, 48 is pure blue and 15 is yellow: the bottom-right pixel is background, and
        // at least one pixel is text.
        assertEquals(0x0000ff, pixels[pixels.length - 1] & 0xffffff);
        assertTrue(text);
    }

    @Test
    public void paletteIndexGivesFourLevelsOfRedGreenBlue() throws Exception {
        PhoneyBible any = start("memory");
        // Index = red + 4·green + 16·blue, each level 0 to 3 times 85: 54 = 2 + 4·1 + 16·3 gives
        // {170, 85, 255}. The index repeats every 64.
        assertArrayEquals(new int[] {0, 0, 0}, any.getColor(0));
        assertArrayEquals(new int[] {255, 255, 255}, any.getColor(63));
        assertArrayEquals(new int[] {170, 85, 255}, any.getColor(54));
        assertArrayEquals(any.getColor(54), any.getColor(64 + 54));
    }

    @Test
    public void helpShowsScreenTextAndBackReturns() throws Exception {
        start("memory");
        command(app.go);
        command(app.helpCom);
        Form help = (Form) current();
        assertEquals("Help", help.getTitle());
        // On the reader, help shows the reader's text, helpWords[BIBLE], and back returns to the
        // reader.
        assertEquals(app.helpWords[PhoneyBible.BIBLE], ((StringItem) help.get(0)).getText());
        command(app.back);
        assertSame(app.canvas, current());
    }

    @Test
    public void backOnSetupSavesAndNextStartRestores() throws Exception {
        // Exodus 2:5 is 0-based {1, 1, 4}, the first favourite; the second is a page further down.
        // '3' scrolls back before leaving.
        PhoneyBible first = startFresh();
        command(app.changeBook);
        ((List) current()).setSelectedIndex(1, true);
        command(List.SELECT_COMMAND);
        type(app.chapterField, "2");
        type(app.verseField, "5");
        command(app.go);
        topLine();
        command(app.addFav);
        press(app.canvas, '9');
        command(app.addFav);
        press(app.canvas, '3');
        command(app.back);
        // Colours and font are set directly, and the final back on the setup form saves them along
        // with the position and favourites.
        app.backgroundColor = 5;
        app.foregroundColor = 60;
        app.theFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_LARGE);
        command(app.back);

        // A new MIDlet reads the file stores that the first one saved.
        assertNotSame(first, start("file"));
        assertSetup("Exodus", "2", "5");
        assertEquals(5, app.backgroundColor);
        assertEquals(60, app.foregroundColor);
        assertEquals(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_LARGE), app.theFont);
        assertEquals(2, app.favs.size());
        assertArrayEquals(new int[] {1, 1, 4}, (int[]) app.favs.elementAt(0));
        assertArrayEquals((int[]) first.favs.elementAt(1), (int[]) app.favs.elementAt(1));
    }

    @Test
    public void savedPositionAtEndOfDataIsResetOnStart() throws Exception {
        // Positions past the data, as book, chapter and verse indexes: a book after Exodus, a
        // third chapter of Genesis, and verse index 25 of Genesis 2. Each is reset on start to
        // verse 1 of the chapter shown in chapter[i].
        int[][] saved = {{2, 0, 0}, {0, 2, 0}, {0, 1, 25}};
        String[] chapter = {"1", "1", "2"};
        for (int i = 0; i < saved.length; i++) {
            PhoneyBible before = startFresh();
            app.currentBook = saved[i][0];
            app.currentChap = saved[i][1];
            app.currentVerse = saved[i][2];
            command(app.back);
            assertNotSame(before, start("file"));
            assertSetup("Genesis", chapter[i], "1");
            // Ends this start so the next startFresh() begins with no app running; @After then
            // finds app null.
            destroy();
        }
    }
}
