/*
 * Turns key presses into characters and special key codes for native code. Each onKeyDown queues a
 * runnable on the GLSurfaceView held as the first child of the activity layout, so the native
 * calls run on the render thread rather than the UI thread. Letters, digits, space, backspace and
 * enter are mapped, every other key code is ignored, and the event is never reported as consumed.
 */
package com.norlania;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.View;

import com.Nornetia.Android.ClawActivityCommon;

class AndroidKeyboardView extends View {
  
  // native functions
    private native static void OnKeyboardSpecialKeyCode(int specialKeyCode);
    /**
     * Receives printable characters only; backspace and enter go through OnKeyboardSpecialKeyCode
     * instead.
     */
    private native static void OnKeyboardCharacter(char character);

  // Caps, num and scroll lock are states, not held modifiers: they do not hold a digit back.
  private static final int LOCK_STATES = KeyEvent.META_CAPS_LOCK_ON | KeyEvent.META_NUM_LOCK_ON | KeyEvent.META_SCROLL_LOCK_ON;

    
  // public methods
  public AndroidKeyboardView(Context ctx) {
    super(ctx);
    // Focusable in touch mode so that the view can hold focus and receive key events while the
    // user is touching the screen.
    setFocusableInTouchMode(true);
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // Assumes child 0 of the layout is the GLSurfaceView; any other view there makes this cast
    // throw ClassCastException.
    GLSurfaceView glView = (GLSurfaceView)ClawActivityCommon.mLayout.getChildAt(0);
    // keyCode and event are final so that the runnable can read them when it runs later on the
    // render thread.
    glView.queueEvent(new Runnable() {
        public void run() {
          switch (keyCode) {
          // Special key codes are 0 for backspace and 1 for enter, and native code must use the
          // same values.
          case KeyEvent.KEYCODE_DEL:
             OnKeyboardSpecialKeyCode(0);              // backspace
             break;
           case KeyEvent.KEYCODE_ENTER:
               OnKeyboardSpecialKeyCode(1);
               break;
           // Case follows isShiftPressed alone, so caps lock does not change the letter: with caps
           // lock on and no shift, KEYCODE_A still sends 'a'.
           case KeyEvent.KEYCODE_A:
               OnKeyboardCharacter((event.isShiftPressed() ? 'A' : 'a'));
               break;
           case KeyEvent.KEYCODE_B:
               OnKeyboardCharacter((event.isShiftPressed() ? 'B' : 'b'));
               break;
           case KeyEvent.KEYCODE_C:
               OnKeyboardCharacter((event.isShiftPressed() ? 'C' : 'c'));
               break;
           case KeyEvent.KEYCODE_D:
               OnKeyboardCharacter((event.isShiftPressed() ? 'D' : 'd'));
               break;
           case KeyEvent.KEYCODE_E:
               OnKeyboardCharacter((event.isShiftPressed() ? 'E' : 'e'));
               break;
           case KeyEvent.KEYCODE_F:
               OnKeyboardCharacter((event.isShiftPressed() ? 'F' : 'f'));
               break;
           case KeyEvent.KEYCODE_G:
               OnKeyboardCharacter((event.isShiftPressed() ? 'G' : 'g'));
               break;
           case KeyEvent.KEYCODE_H:
               OnKeyboardCharacter((event.isShiftPressed() ? 'H' : 'h'));
               break;
           case KeyEvent.KEYCODE_I:
               OnKeyboardCharacter((event.isShiftPressed() ? 'I' : 'i'));
               break;
           case KeyEvent.KEYCODE_J:
               OnKeyboardCharacter((event.isShiftPressed() ? 'J' : 'j'));
               break;
           case KeyEvent.KEYCODE_K:
               OnKeyboardCharacter((event.isShiftPressed() ? 'K' : 'k'));
               break;
           case KeyEvent.KEYCODE_L:
               OnKeyboardCharacter((event.isShiftPressed() ? 'L' : 'l'));
               break;
           case KeyEvent.KEYCODE_M:
               OnKeyboardCharacter((event.isShiftPressed() ? 'M' : 'm'));
               break;
           case KeyEvent.KEYCODE_N:
               OnKeyboardCharacter((event.isShiftPressed() ? 'N' : 'n'));
               break;
           case KeyEvent.KEYCODE_O:
               OnKeyboardCharacter((event.isShiftPressed() ? 'O' : 'o'));
               break;
           case KeyEvent.KEYCODE_P:
               OnKeyboardCharacter((event.isShiftPressed() ? 'P' : 'p'));
               break;
           case KeyEvent.KEYCODE_Q:
               OnKeyboardCharacter((event.isShiftPressed() ? 'Q' : 'q'));
               break;
           case KeyEvent.KEYCODE_R:
               OnKeyboardCharacter((event.isShiftPressed() ? 'R' : 'r'));
               break;
           case KeyEvent.KEYCODE_S:
               OnKeyboardCharacter((event.isShiftPressed() ? 'S' : 's'));
               break;
           case KeyEvent.KEYCODE_T:
               OnKeyboardCharacter((event.isShiftPressed() ? 'T' : 't'));
               break;
           case KeyEvent.KEYCODE_U:
               OnKeyboardCharacter((event.isShiftPressed() ? 'U' : 'u'));
               break;
           case KeyEvent.KEYCODE_V:
               OnKeyboardCharacter((event.isShiftPressed() ? 'V' : 'v'));
               break;
           case KeyEvent.KEYCODE_W:
               OnKeyboardCharacter((event.isShiftPressed() ? 'W' : 'w'));
               break;
           case KeyEvent.KEYCODE_X:
               OnKeyboardCharacter((event.isShiftPressed() ? 'X' : 'x'));
               break;
           case KeyEvent.KEYCODE_Y:
               OnKeyboardCharacter((event.isShiftPressed() ? 'Y' : 'y'));
               break;
           case KeyEvent.KEYCODE_Z:
               OnKeyboardCharacter((event.isShiftPressed() ? 'Z' : 'z'));
               break;
           // digits are only sent when no modifier is held
           case KeyEvent.KEYCODE_0:
             // Masking out the lock bits leaves only held modifiers. Shift+1 has META_SHIFT_ON
             // set, so nothing is sent, while 1 with only caps lock on masks to zero and sends
             // '1'.
             if ((event.getMetaState() & ~LOCK_STATES) == 0) {
               OnKeyboardCharacter( '0' ); 
             }
             break;
           case KeyEvent.KEYCODE_1:
             if ((event.getMetaState() & ~LOCK_STATES) == 0) {
               OnKeyboardCharacter( '1' ); 
             }
             break;
           case KeyEvent.KEYCODE_2:
             if ((event.getMetaState() & ~LOCK_STATES) == 0) {
               OnKeyboardCharacter( '2' ); 
             }
             break;
           case KeyEvent.KEYCODE_3:
             if ((event.getMetaState() & ~LOCK_STATES) == 0) {
               OnKeyboardCharacter( '3' ); 
             }
             break;
           case KeyEvent.KEYCODE_4:
             if ((event.getMetaState() & ~LOCK_STATES) == 0) {
               OnKeyboardCharacter( '4' ); 
             }
             break;
           case KeyEvent.KEYCODE_5:
             if ((event.getMetaState() & ~LOCK_STATES) == 0) {
               OnKeyboardCharacter( '5' ); 
             }
             break;
           case KeyEvent.KEYCODE_6:
             if ((event.getMetaState() & ~LOCK_STATES) == 0) {
               OnKeyboardCharacter( '6' ); 
             }
             break;
           case KeyEvent.KEYCODE_7:
             if ((event.getMetaState() & ~LOCK_STATES) == 0) {
               OnKeyboardCharacter( '7' ); 
             }
             break;
           case KeyEvent.KEYCODE_8:
             if ((event.getMetaState() & ~LOCK_STATES) == 0) {
               OnKeyboardCharacter( '8' ); 
             }
             break;
           case KeyEvent.KEYCODE_9:
             if ((event.getMetaState() & ~LOCK_STATES) == 0) {
               OnKeyboardCharacter( '9' ); 
             }
             break;
           // Space is sent whatever modifiers are held.
           case KeyEvent.KEYCODE_SPACE:
               OnKeyboardCharacter(' ');
               break;
          } 
        }
    });
    // Returning false leaves the event unconsumed, so the default key handling still sees it.
    return false;
  }

}
