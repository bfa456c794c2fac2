/*
 * Shows one chapter at a time, read from a resource named "<book>@<chapter>", wraps its text into
 * lines that fit the screen, and lets keys scroll or move between verses, chapters and books. The
 * reading position is held in the shared PhoneyBible fields currentBook, currentChap and
 * currentVerse. Key handlers change those fields and call repaint, and paint calls update, which
 * reloads and rewraps only when they differ from loadedBook and loadedChap. After a reload,
 * goVerse scrolls to the current verse, and changeFont recomputes line width and line count and
 * then forces a rewrap.
 */
package phoney;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BibleCanvas extends Canvas {

    protected PhoneyBible phoney;
    /**
     * Number of text rows that fit below the title row, set by changeFont.
     */
    protected int nLines;
    /**
     * Maximum characters per wrapped line, measured by changeFont using widths of 'k'.
     */
    protected int nChars;
    /**
     * Index into split of the line drawn at the top of the text area.
     */
    public int offSet = 0;
    /**
     * Wrapped lines of the loaded chapter; stays null until a chapter has been read.
     */
    public String[] split;
    /**
     * Book and chapter that split currently holds, compared in update to decide whether to reload.
     */
    int loadedChap;
    int loadedBook;
    /** Creates a new instance of BibleCanvas */
    public BibleCanvas(PhoneyBible bible) {
        phoney = bible;
        changeFont();
    }

    /**
     * Cheap when nothing moved, so paint can call it on every frame; the resource is read only on
     * first use or after the book or chapter changed.
     */
    protected void update() {
        if (split == null || phoney.currentChap != loadedChap || phoney.currentBook != loadedBook) {
            try {
                // The whole chapter is one string read with readUTF, so the resource must have
                // been written as a single writeUTF record.
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(phoney.currentBook + "@" + phoney.currentChap));
                String splitting = dis.readUTF();
                // Text shorter than a line stays as one element; text of exactly nChars or more
                // goes through the wrapping loop.
                if (splitting.length() >= nChars) {
                    Vector v = new Vector();
                    // start advances by the length actually kept. Example with nChars 10 and "In
                    // the beginning God": "In the beg" is trimmed to "In the ", start goes from 10
                    // back to 7, the next chunk is "beginning ", and the remaining "God" is added
                    // whole before the break.
                    for(int start=0;start<splitting.length(); ){
                        if(start+nChars > splitting.length()){
                            String s = splitting.substring(start,splitting.length());
                            v.addElement(s);
                            break;
                        }
                        else {
                            String s = splitting.substring(start,start+nChars);
                            start += nChars;
                            // back up to the last space so words are not cut
                            while(!s.endsWith(" ") && s.indexOf(" ") != -1){
                                s = s.substring(0,s.length()-1);
                                start--;
                            }
                            v.addElement(s);
                        }
                    }
                    split = new String[v.size()];
                    v.copyInto(split);
                } else {
                    split = new String[1];
                    split[0] = splitting;
                }
            // offSet is reset before goVerse, so if the verse number is not found the chapter
            // shows from its top.
            loadedChap = phoney.currentChap;
            loadedBook = phoney.currentBook;
            offSet=0;
            // Navigation sets currentVerse before repainting (for example the last verse when
            // moving backwards), and this scrolls the new chapter to it.
            goVerse();
            dis.close();
            } catch (IOException ioe) {
                // Any read failure ends the application.
                phoney.destroyApp(true);
            }
        }
    }

    /**
     * currentVerse is zero-based, so the one-based number is searched for as a substring; the
     * first line containing it becomes the top line, and offSet is unchanged if none does.
     */
    public void goVerse() {
        String verseStr = String.valueOf(phoney.currentVerse + 1);
        for (int i = 0; i < split.length; i++) {
            if (split[i].indexOf(verseStr) != -1) {
                offSet = i;
                return;
            }
        }
    }

    /**
     * Takes the first run of digits at or after the top line as a verse number, so a top line "5
     * And God said" sets currentVerse to 4. With no digits found, it selects the chapter's last
     * verse from lengths.
     */
    public void findVerse() {
        int begin = -1;
        for (int i = offSet; i < split.length; i++) {
            char[] cur = split[i].toCharArray();
            for (int j = 0; j < cur.length; j++) {
                if (begin == -1) {
                    if (Character.isDigit(cur[j])) {
                        begin = j;
                    }
                } else {
                    if (!Character.isDigit(cur[j])) {
                        phoney.currentVerse = Integer.parseInt(split[i].substring(begin, j)) - 1;
                        return;
                    }
                }
            }
        }
        phoney.currentVerse = phoney.lengths[phoney.currentBook][phoney.currentChap] - 1;
    }

    /**
     * Grows a string of 'k' until it is at least as wide as the width minus a 6-pixel margin. With
     * 'k' 5 pixels wide and width 66, the loop stops at twelve k's (60 pixels), giving nChars 11.
     */
    public void changeFont() {
        int len = 1;
        for (String s = "k"; phoney.theFont.stringWidth(s) < getWidth() - 6; len++, s += "k") {}
        nChars = len - 1;
        // One row of the screen height is kept for the book and chapter title.
        nLines = getHeight() / phoney.theFont.getBaselinePosition() - 1;
        // No chapter index is -1, so loadedChap differs from currentChap and update rewraps the
        // text with the new width.
        loadedChap = -1;
        update();
    }

    /**
     * update runs first so a position change made by a key handler is loaded before drawing.
     */
    public void paint(Graphics g) {
        update();
        if (split != null) {
            int[] color = phoney.getColor(phoney.backgroundColor);
            g.setColor(color[0], color[1], color[2]);
            g.fillRect(0, 0, getWidth(), getHeight());
            color = phoney.getColor(phoney.foregroundColor);
            g.setColor(color[0], color[1], color[2]);
            g.setFont(phoney.theFont);
            // The title shows the book name and the chapter number counted from one.
            g.drawString(phoney.bookList[phoney.currentBook] + " " + (phoney.currentChap + 1), 5, g.getFont().getBaselinePosition(), Graphics.BASELINE | Graphics.LEFT);
            int limit;
            // On the last screen only the remaining lines are drawn.
            if (offSet + nLines < split.length) {
                limit = nLines;
            } else {
                limit = split.length - offSet;
            }
            for (int i = 0; i < limit; i++) {
                // Line i sits at baseline (i + 2) rows down, leaving the first row for the title.
                g.drawString(split[i + offSet], 5, (i + 1) * g.getFont().getBaselinePosition() + g.getFont().getBaselinePosition(), Graphics.BASELINE | Graphics.LEFT);
            }
        }
    }

    /**
     * UP and DOWN scroll one line, '3' and '9' a page, '1' and '7' one verse, LEFT and RIGHT one
     * chapter. At an edge each crosses into the neighbouring chapter or book, and nothing changes
     * at the very start or end of lengths. lengths[book] has one verse count per chapter.
     */
    protected void handleActions(int keyCode) {
        int game = getGameAction(keyCode);
        if (split == null) {
            return;
        } else if (game == UP) {
            if (offSet > 0) {
                offSet--;
            } else {
                // From the top line, the previous chapter is opened at its last verse, so goVerse
                // shows its end.
                if (phoney.currentChap > 0) {
                    phoney.currentChap--;
                    phoney.currentVerse = phoney.lengths[phoney.currentBook][phoney.currentChap] - 1;
                } else {
                    if (phoney.currentBook > 0) {
                        phoney.currentBook--;
                        phoney.currentChap = phoney.lengths[phoney.currentBook].length - 1;
                        phoney.currentVerse = phoney.lengths[phoney.currentBook][phoney.currentChap] - 1;
                    }
                }
            }
            repaint();
        } else if (keyCode == '1') {
            if (phoney.currentVerse > 0) {
                phoney.currentVerse--;
                goVerse();
            } else {
                if (phoney.currentChap > 0) {
                    phoney.currentChap--;
                    phoney.currentVerse = phoney.lengths[phoney.currentBook][phoney.currentChap] - 1;
                } else {
                    if (phoney.currentBook > 0) {
                        phoney.currentBook--;
                        phoney.currentChap = phoney.lengths[phoney.currentBook].length - 1;
                        phoney.currentVerse = phoney.lengths[phoney.currentBook][phoney.currentChap] - 1;
                    }
                }
            }
            repaint();
        } else if (keyCode == '3') {
            // A partial page snaps to the top first; only from the top does it go to the previous
            // chapter.
            if (offSet >= nLines) {
                offSet -= nLines;
            } else {
                if (offSet != 0) {
                    offSet = 0;
                } else {
                    if (phoney.currentChap > 0) {
                        phoney.currentChap--;
                        phoney.currentVerse = phoney.lengths[phoney.currentBook][phoney.currentChap] - 1;
                    } else {
                        if (phoney.currentBook > 0) {
                            phoney.currentBook--;
                            phoney.currentChap = phoney.lengths[phoney.currentBook].length - 1;
                            phoney.currentVerse = phoney.lengths[phoney.currentBook][phoney.currentChap] - 1;
                        }
                    }
                }
            }
            repaint();
        } else if (game == DOWN) {
            // At the last line, the next chapter or book is opened at verse 0.
            if (offSet + 1 < split.length) {
                offSet++;
            } else {
                if (phoney.currentChap < phoney.lengths[phoney.currentBook].length - 1) {
                    phoney.currentChap++;
                    phoney.currentVerse = 0;
                } else {
                    if (phoney.currentBook < phoney.lengths.length - 1) {
                        phoney.currentBook++;
                        phoney.currentChap = 0;
                        phoney.currentVerse = 0;
                    }
                }
            }
            repaint();
        } else if (keyCode == '7') {
            if (phoney.currentVerse < phoney.lengths[phoney.currentBook][phoney.currentChap] - 1) {
                phoney.currentVerse++;
                goVerse();
            } else {
                if (phoney.currentChap < phoney.lengths[phoney.currentBook].length - 1) {
                    phoney.currentChap++;
                    phoney.currentVerse = 0;
                } else {
                    if (phoney.currentBook < phoney.lengths.length - 1) {
                        phoney.currentBook++;
                        phoney.currentChap = 0;
                        phoney.currentVerse = 0;
                    }
                }
            }
            repaint();
        } else if (keyCode == '9') {
            // Pages forward while at least one line lies beyond the current page.
            if (offSet + nLines < split.length) {
                offSet += nLines;
            } else {
                if (phoney.currentChap < phoney.lengths[phoney.currentBook].length - 1) {
                    phoney.currentChap++;
                    phoney.currentVerse = 0;
                } else {
                    if (phoney.currentBook < phoney.lengths.length - 1) {
                        phoney.currentBook++;
                        phoney.currentChap = 0;
                        phoney.currentVerse = 0;
                    }
                }
            }
            repaint();
        } else if (game == LEFT) {
            // Unlike UP, the previous chapter or book is opened at its first verse.
            if (phoney.currentChap > 0) {
                phoney.currentChap--;
                phoney.currentVerse = 0;
            } else {
                if (phoney.currentBook > 0) {
                    phoney.currentBook--;
                    phoney.currentChap = phoney.lengths[phoney.currentBook].length - 1;
                    phoney.currentVerse = 0;
                }
            }
            repaint();
        } else if (game == RIGHT) {
            if (phoney.currentChap < phoney.lengths[phoney.currentBook].length - 1) {
                phoney.currentChap++;
                phoney.currentVerse = 0;
            } else {
                if (phoney.currentBook < phoney.lengths.length - 1) {
                    phoney.currentBook++;
                    phoney.currentChap = 0;
                    phoney.currentVerse = 0;
                }
            }
            repaint();
        }
    }

    protected void keyPressed(int key) {
        handleActions(key);
    }

    /**
     * A held key repeats the same action, so scrolling continues.
     */
    protected void keyRepeated(int key) {
        handleActions(key);
    }
}
