/*
 * Shows an 8 by 8 grid of colours, each looked up by index through phoney.getColor, with a cursor
 * the arrow keys move with wrap-around; FIRE passes the chosen index to phoney.changeColor. A
 * cell's index is row times COLS plus column in paint, getSelectedColor and setSelectedColor
 * alike.
 */
package phoney;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BibleColorCanvas extends Canvas{
    public static final int COLS=8;
    public static final int ROWS=8;
    int boxWidth;
    int boxHeight;
    int cursorX;
    int cursorY;
    PhoneyBible phoney;
    /** Creates a new instance of BibleColorCanvas */
    public BibleColorCanvas(PhoneyBible bible) {
        phoney = bible;
        // Cell size is fixed from the canvas size at construction; integer division can leave a
        // strip unused at the right and bottom.
        boxWidth =  getWidth()/COLS;
        boxHeight =  getHeight()/ROWS;
        cursorX = 0;
        cursorY = 0;
    }
    public void paint(Graphics g){
        int count = 0;
        int[] color;
        g.setColor(0,0,0);
        g.fillRect(0,0,getWidth(),getHeight());
        g.drawRect(0,0,getWidth(),getHeight());
        for(int i = 0; i < ROWS; i++){
            for(int j = 0; j < COLS; j++){
                color = phoney.getColor(count);
                g.setColor(color[0],color[1],color[2]);
                // The outer loop steps down the rows, so count equals i * COLS + j.
                g.fillRect(j*boxWidth,i*boxHeight,boxWidth,boxHeight);
                count++;
            }
        }
        g.setColor(0,0,0);
        // The cursor is a black outline drawn over the selected cell after all cells are filled.
        g.drawRect(cursorX*boxWidth,cursorY*boxHeight,boxWidth,boxHeight);
    }
    
    public int getSelectedColor(){
        return cursorY*COLS + cursorX;
    }
    
    /**
     * Values of 64 or more are reduced by 64 until they fit the grid, so 70 becomes 6, which is
     * row 0, column 6.
     */
    public void setSelectedColor(int clr){
        while(clr >= 64){
            clr -= 64;
        }
        cursorY = clr/COLS;
        cursorX = clr%COLS;
    }
    
    protected void handleActions(int keyCode){
        int game = getGameAction(keyCode);
        // Each arrow wraps to the opposite edge, so UP from row 0 goes to row 7.
        if (game == UP)
        {
            if(cursorY > 0){
                cursorY--;
            }
            else{
                cursorY = ROWS - 1;
            }
            repaint();
        }
        else if (game == DOWN)
        {
            if(cursorY < ROWS - 1){
                cursorY++;
            }
            else{
                cursorY = 0;
            }
            repaint();
        }
        else if (game == LEFT)
        {
            if(cursorX > 0){
                cursorX--;
            }
            else{
                cursorX = COLS - 1;
            }
            repaint();
        }
        else if (game == RIGHT)
        {
            if(cursorX < COLS - 1){
                cursorX++;
            }
            else{
                cursorX = 0;
            }
            repaint();
        }
        else if(game == FIRE){
            phoney.changeColor(cursorY*COLS + cursorX);
        }
    }
    protected void keyPressed(int key)
    {
        handleActions(key);
    }
    protected void keyRepeated(int key)
    {
        handleActions(key);
    }
}
