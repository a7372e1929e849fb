import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static long lastFrameTime;
    public static int screenHeight = 0;
    public static int[] colors;
    public static Font[] fonts;
    public static int state = -1;
    public static int[][] collisionGrid = null;
    public static int[][] activeEntries = null;
    public static short[] tileFlags = new short[90];
    public static int mode;
    public static int levelIndex;
    public static int fieldTimer;
    public static int fieldCount;
    private Vector commandQueue;
    private boolean paused = false;
    public static byte[][] groundLayer;
    public static Unit[][] actorGrid;
    public static int cellRows;
    public static int columnCount;
    public static int[][] collisionMap;
    public static int buttonCount;
    public static int buttonFocus;
    public static DataInputStream inputStream;
    public short[] shortTable = new short[64];
    public int cursor = 0;
    public int cameraOffset = 0;
    public short counter = 0;
    public boolean canScroll = true;
    public boolean drawBackground = true;
    public boolean active = true;
    public boolean canSave = true;
    public boolean drawOverlay = true;
    public int defaultState = 0;
    public boolean completed = false;
    public static int panelTop;
    public static int cursorPos;
    public String hintText = null;
    public byte[][] boardRows = null;
    public int conditionState = 0;
    public static int pageNumber;
    public boolean hasFocus = false;
    /**
     * The effect arrays are parallel, indexed by slot. A type of 0 marks a free slot, and the
     * effectType array doubles as the lock for them.
     */
    public static short[][] effectFrames;
    public static short[] effectX;
    public static short[] effectY;
    public static byte[] effectType;
    public static byte[] effectDx;
    public static byte[] effectDy;
    public static short[] effectLife;
    public static int effectHead;
    public static int effectPeriod;
    public static byte[] animSlots;
    public static short[][] animFrames;
    public static short[] animX;
    public static byte[] animColumn;
    public static int effectCount;
    public int elapsedMs = 0;
    public int cardClicks = 0;
    public int comboCount = 0;
    public int accumX = 0;
    public int accumY = 0;
    public int checkpoint = 0;
    public int lastCheckpoint = 0;
    public int gold = 0;
    public byte[] bonusStates = new byte[5];
    public static long bestTime;
    public static int frameCounter;

    // Interprets the bytecode of a script slot. Slot layout: [0] running flag, [1] script index,
    // [2] program counter, [3] pending opcode, [4..8] operands, [10] saved return address (-1 if none),
    // [11] stack pointer; the operand stack starts at index 12.
    public final void runScript(int[] script)
    {
      if (script == null)
        return;
      if (script[0] == 0)
        return;

      byte[] code = boardRows[script[1]];
      int pc = script[2];
      int op = script[3];
      int a1 = script[4];
      int a2 = script[5];
      int a3 = script[6];
      int a4 = script[7];
      int a5 = script[8];
      int u = 0;
      int sp = script[11];
      int halt = 0;
      int stop = 0;

      do
      {
          // A nonzero op here is an instruction left pending by an earlier call. Its operands are
          // already in a1..a5, so nothing is read from code.
          if (op == 0)
          {
            if (pc >= code.length)
            {
              halt = 1;
              break;
            }

            switch (op = code[(pc++)])
            {
            case 2:
              a1 = (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF));
              break;
            case 4:
            case 5:
              a1 = code[(pc++)] & 0xFF;
              break;
            case 18:
              a1 = code[(pc++)] & 0xFF;
              break;
            case 19:
              a1 = code[(pc++)];
              a2 = code[(pc++)];
              break;
            case 21:
              a1 = code[(pc++)];
              a2 = (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF));

              a3 = code[(pc++)];
              break;
            case 22:
              a1 = (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF));

              a2 = code[(pc++)];
              break;
            case 24:
              // Three-byte operand: the first byte goes to bits 16..23 and is ORed with the next
              // two bytes taken as a sign-extended short. Bytes 01 00 05 give 65541. If the second
              // byte has its high bit set, the result is negative and the first byte has no
              // effect.
              a1 = ((code[(pc++)] & 0xFF) << 16 | (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF)));

              a2 = ((code[(pc++)] & 0xFF) << 16 | (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF)));

              a3 = code[(pc++)];
              break;
            case 25:
              a1 = ((code[(pc++)] & 0xFF) << 16 | (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF)));

              // The stored byte is one higher than the value used, so a 0 byte yields -1.
              a2 = code[(pc++)] - 1;
              break;
            case 26:
              a1 = ((code[(pc++)] & 0xFF) << 16 | (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF)));

              a2 = code[(pc++)];
              a3 = code[(pc++)] - 1;
              break;
            case 27:
            case 28:
              a1 = ((code[(pc++)] & 0xFF) << 16 | (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF)));

              a2 = ((code[(pc++)] & 0xFF) << 16 | (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF)));

              a3 = code[(pc++)] - 1;
              break;
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
              a1 = code[(pc++)];
              break;
            case 34:
              a1 = ((code[(pc++)] & 0xFF) << 16 | (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF)));

              a2 = (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF));

              a3 = (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF));

              a4 = code[(pc++)] - 1;
              break;
            case 81:
            case 82:
            case 83:
            case 84:
            case 86:
            case 87:
            case 88:
              a1 = ((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF);
              break;
            case 90:
              a1 = ((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF) << 16 | ((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF);

              break;
            case 97:
              a1 = code[(pc++)] & 0xFF;
              break;
            case 98:
              // The pop happens during decode, so it occurs once when the instruction is fetched,
              // not on every resumed call.
              sp--;
              a2 = script[sp];
              a1 = code[(pc++)] & 0xFF;
              break;
            case 99:
              a1 = code[(pc++)] & 0xFF;
              a2 = ((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF) << 16 | ((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF);

              break;
            case 100:
              a1 = ((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF) << 16 | ((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF);

              break;
            case 113:
              a1 = (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF));
              break;
            case 127:
              // Skips one operand byte that is never used.
              pc++;
              break;
            default:
              break;
            }

          }

          // u=1 clears op after it runs. An instruction sets u=0 to stay pending, so the next call
          // resumes it with the saved a1..a5 and no operand decode.
          u = 1;

          switch (op)
          {
          case 0:
          case 21:
          case 22:
          case 127:
            break;
          case 1:
            halt = 1;
            break;
          case 2:
            // Delay counter: each call takes 30 from a1 and yields. With a1=100 the script stops
            // here on five calls (70, 40, 10, -20, then cleared).
            if (a1 >= 0)
            {
              a1 -= 30;
              u = 0;
            }
            stop = 1;
            break;
          case 3:
            stop = 1;
            break;
          case 4:
            initFlags(script, a1);

            op = 0;
            // Restart: after initFlags the program runs from pc 0 with an empty stack, reloading
            // code for whatever script[1] now holds.
            pc = 0;
            sp = 12;
            code = boardRows[script[1]];
            break;
          case 5:
            if (script[10] == -1)
            {
              // Only one call level is kept. The return pc goes in the low 16 bits and the
              // caller's script index in bits 16..23 (script 3 at pc 0x0105 gives 0x00030105). So
              // pc must stay below 65536 and indices below 256. A nested call halts the script.
              script[10] = (pc + (script[1] << 16));
              script[1] = a1;
              code = boardRows[script[1]];
              pc = 0;
            }
            else {
              halt = 1;
            }
            break;
          case 6:
            // A return with no saved address halts the script.
            if (script[10] != -1)
            {
              script[1] = (script[10] >> 16 & 0xFF);
              code = boardRows[script[1]];
              pc = (script[10] & 0xFFFF);
              script[10] = -1;
            }
            else {
              halt = 1;
            }
            break;
          case 18:
            mode = 1;
            fieldCount = clamp(a1 * 36, levelIndex, fieldTimer);
            break;
          case 19:
            for (int i = a1; i <= a2; i++)
              for (int j = 0; j < Unit.typeTable.length; j++)
              {
                // Entries whose column 9 lies in [a1,a2] have bit 4096 cleared; -4097 is the
                // complement of 4096. Opcode 20 sets the same bit.
                if (Unit.typeTable[j][9] == i)
                  Unit.typeTable[j][0] &= -4097;
              }
            updateCamera(-cameraOffset);
            break;
          case 20:
            // Opcode 20 reads its two range bytes here, at execution time, because the decode
            // switch has no case for it.
            a1 = code[(pc++)];
            a2 = code[(pc++)];
            int i;
            for (i = a1; i <= a2; i++)
              for (int j = 0; j < Unit.typeTable.length; j++)
              {
                if (Unit.typeTable[j][9] == i)
                  Unit.typeTable[j][0] |= 4096;
              }
            updateCamera(-cameraOffset);
            break;
          case 24:
            startStage(a1, a2, a3);
            break;
          case 25:
            layoutPage(a1);
            setMode(4);
            defaultState = a2;
            break;
          case 26:
            layoutPageWithItems(a1, a2);
            setMode(4);
            defaultState = a3;
            break;
          case 27:
            layoutPageWithTwoIcons(a1, a2);
            setMode(4);
            defaultState = a3;
            break;
          case 28:
            if (HG.checkFlag(6))
            {
              layoutPageWithIcon(HG.randomBetween(a1, a2, false));

              setMode(4);
              defaultState = a3;
            }
            else
            {
              setMode(a3);
              conditionState = 0;

              // The next opcode is read directly. A 55 is consumed here and execution goes on. Any
              // other opcode becomes pending without its operands being decoded, so it runs on the
              // next call with a1..a5 as this instruction left them.
              op = code[(pc++)];
              if (op != 55)
              {
                u = 0;
                stop = 1;
              }
            }
            break;
          case 29:
            drawBackground = (a1 == 1);
            break;
          case 30:
            active = (a1 == 1);
            break;
          case 31:
            canScroll = (a1 == 1);
            break;
          case 32:
            drawOverlay = (a1 == 1);
            break;
          case 33:
            canSave = (a1 == 1);
            break;
          case 34:
            layoutPageWithSprite(a1, a2, a3);

            setMode(4);
            defaultState = a4;
            break;
          case 48:
          case 49:
          case 50:
          case 51:
          case 52:
          case 53:
          case 54:
          case 55:
          case 56:
            // Waits while conditionState equals this opcode. On the first visit a1 is set to
            // Integer.MAX_VALUE as an armed marker and conditionState is set. Execution continues
            // only after something else changes conditionState.
            if (conditionState == op)
            {
              u = 0;
              stop = 1;
            }
            else if (a1 != 2147483647)
            {
              conditionState = op;
              a1 = 2147483647;
              u = 0;
              stop = 1;
            }
            else {
              a1 = 0;
            }
            break;
          // Jump targets are absolute unsigned 16-bit offsets into the current script. Conditional
          // jumps always pop their test value, whether or not they jump.
          case 81:
            pc = a1;
            break;
          case 82:
            sp--;if (script[sp] != 0) pc = a1; break;
          case 83:
            sp--;if (script[sp] == 0) pc = a1; break;
          case 84:
            sp--;if (script[sp] < 0) pc = a1; break;
          case 86:
            sp--;if (script[sp] > 0) pc = a1; break;
          case 87:
            sp--;if (script[sp] == 0) pc = a1; break;
          case 88:
            sp--;if (script[sp] != 0) pc = a1; break;
          case 89:
            // Opcode 89 falls through into 90. 89 takes the right-hand value from the stack, 90
            // takes it from a 32-bit operand. Both pop a2 and push 1, 0 or -1 as a2 is greater
            // than, equal to or less than a1. For example, a2=5 and a1=3 push 1.
            sp--;
            a1 = script[sp];
          case 90:
            sp--;
            a2 = script[sp];
            a3 = 0;
            if (a2 > a1) a3 = 1;
            else if (a2 < a1) a3 = -1;
            script[(sp++)] = a3;
            break;
          case 97:
            a2 = queryValue(a1);
            script[(sp++)] = a2;
            break;
          case 98:
            setCounter(a1, a2);
            break;
          case 99:
            addCounter(a1, a2);
            break;
          case 100:
            script[(sp++)] = a1;
            break;
          case 101:
            sp--;
            break;
          case 102:
            sp--;
            a1 = script[sp];
            sp--;
            a2 = script[sp];
            script[(sp++)] = a2;
            script[(sp++)] = a1;
            break;
          case 103:
            sp--;
            a1 = script[sp];
            script[(sp++)] = a1;
            script[(sp++)] = a1;
            break;
          case 104:
            sp--;
            a1 = script[sp];
            sp--;
            a2 = script[sp];
            script[(sp++)] = a2;
            script[(sp++)] = a1;
            script[(sp++)] = a2;
            break;
          case 113:
            // A negative operand means a symmetric range: -5 draws from randomBetween(-5, 5).
            if (a1 >= 0)
              script[(sp++)] = HG.random(a1, false);
            else
              script[(sp++)] = HG.randomBetween(a1, -a1, false);
            break;
          case 114:
            sp--;
            a2 = script[sp];
            sp--;
            a1 = script[sp];
            script[(sp++)] = (a1 + a2);
            break;
          case 115:
            sp--;
            a2 = script[sp];
            sp--;
            a1 = script[sp];
            script[(sp++)] = (a1 - a2);
            break;
          case 116:
            sp--;
            a2 = script[sp];
            sp--;
            a1 = script[sp];
            script[(sp++)] = (a1 * a2);
            break;
          case 117:
            sp--;
            a2 = script[sp];
            sp--;
            a1 = script[sp];
            // A zero divisor throws ArithmeticException, and this method does not catch it.
            script[(sp++)] = (a1 / a2);
            break;
          // An unknown opcode stops the script.
          default:
            halt = 1;
            break;
          }

          // The stack base is index 12. Popping below it halts the script instead of reading slot
          // header fields as data.
          if (sp < 12)
            halt = 1;
          if (u != 0)
            op = 0;
      }
      while ((stop == 0) && (halt == 0));

      // A halted script has its running flag cleared and its registers are not saved. Any other
      // exit stores pc, op, sp and operands so the next call resumes exactly here.
      if (halt != 0)
      {
        script[0] = 0; return;
      }
      script[2] = pc;
      script[3] = op;
      script[11] = sp;
      script[4] = a1;
      script[5] = a2;
      script[6] = a3;
      script[7] = a4;
      script[8] = a5;
    }

    public final int queryValue(int queryId)
    {
      switch (queryId)
      {
      case 0:
        // Rounds milliseconds up to whole seconds: 0 gives 0, 1000 gives 1, 1001 gives 2.
        return this.elapsedMs / 1000 + (this.elapsedMs % 1000 > 0 ? 1 : 0);
      case 2:
        return this.cardClicks / 1000 + (this.cardClicks % 1000 > 0 ? 1 : 0);
      case 3:
        return this.gold;
      case 4:
        return Unit.liveCount;
      case 5:
        return Unit.killCount;
      case 6:
        if (this.completed) {
          return 1;
        }
        return 0;
      case 1:
      }
      return 0;
    }

    private final void setCounter(int counterId, int value)
    {
      switch (counterId)
      {
      case 3:
        this.accumY = value;
        return;
      case 4:
        this.accumX = value;
        return;
      case 5:
        this.comboCount = value;
        return;
      case 0:
      case 1:
      case 2:
      }
    }

    private final void addCounter(int counterId, int delta)
    {
      switch (counterId)
      {
      case 1:
        this.gold += delta;
        // Gold changes also call updateCamera with the current offset negated.
        updateCamera(-this.cameraOffset);
        return;
      case 3:
        this.accumY += delta;
        return;
      case 4:
        this.accumX += delta;
        return;
      case 5:
        this.comboCount += delta;
        return;
      case 0:
      case 2:
      }
    }

    public final void saveGame()
    {
      try
      {
        HG.openStore(pageNumber);
        HG.beginWrite();
        // Record layout: buttonCount, buttonFocus, checkpoint, unit count, then per unit either -1
        // or typeId, x, y. After that come two shorts and gold, then elapsedMs. loadGame reads
        // fields in this same order.
        HG.dataOut.writeInt(buttonCount);
        HG.dataOut.writeInt(buttonFocus);
        HG.dataOut.writeInt(checkpoint);
        int unitCount = Unit.sortedUnits.size();
        HG.dataOut.writeInt(unitCount);
        for (int i = 0; i < unitCount; i++)
        {
          Unit unit = (Unit)Unit.sortedUnits.elementAt(i);
          int protectedFlag = 0;
          for (int j = 0; j < columnCount; j++)
          {
            if (unit.typeId == Unit.protectedTypes[j])
              protectedFlag = 1;
          }
          if (protectedFlag != 0)
          {
            // Protected units are written as -1 with no coordinates. loadGame keeps the copies
            // created by loadLevel instead.
            HG.dataOut.writeInt(-1);
          }
          else
          {
            HG.dataOut.writeInt(unit.typeId);
            HG.dataOut.writeInt(unit.screenX);
            HG.dataOut.writeInt(unit.screenY);
          }
        }
        HG.dataOut.writeShort(Unit.liveCount);
        HG.dataOut.writeShort(Unit.killCount);

        HG.dataOut.writeInt(gold);
        HG.dataOut.writeInt(elapsedMs);
        HG.endWrite(pageNumber);
        HG.byteOut = null;
        HG.dataOut = null;
        HG.byteIn = null;
        HG.dataIn = null;
        // Any exception is swallowed, so hasFocus is cleared only after a complete write.
        hasFocus = false;
      }
      catch (Exception exception) {
      }
    }

    public final void loadGame(int slot) {
      if (!HG.hasRecord(slot))
        return;
      try
      {
        HG.beginRead(slot);
        buttonCount = HG.dataIn.readInt();
        buttonFocus = HG.dataIn.readInt();
        checkpoint = HG.dataIn.readInt();
        this.lastCheckpoint = this.checkpoint;
        loadLevel(this.checkpoint, true);
        for (int i = 0; i < Unit.sortedUnits.size(); i++)
        {
          Unit unit = (Unit)Unit.sortedUnits.elementAt(i);
          int protectedFlag = 0;
          for (int j = 0; j < columnCount; j++)
          {
            if (unit.typeId == Unit.protectedTypes[j])
              protectedFlag = 1;
          }
          // Units loaded by loadLevel are discarded unless protected, then replaced by the saved
          // ones.
          if (protectedFlag == 0)
          {
            unit.detach();
            unit.release();
            // Stepping i back re-examines this index, which holds the next unit once detach has
            // taken this one out of sortedUnits.
            i--;
          }
        }
        int unitCount = HG.dataIn.readInt();
        int i;
        for (i = 0; i < unitCount; i++)
        {
          int typeId = HG.dataIn.readInt();
          if (typeId != -1)
          {
            int x = HG.dataIn.readInt();
            int y = HG.dataIn.readInt();
            Unit unit = new Unit(typeId, x, y, false);
            unit.insertSorted();
          }
        }

        Unit.liveCount = HG.dataIn.readShort();
        Unit.killCount = HG.dataIn.readShort();

        this.gold = HG.dataIn.readInt();
        this.elapsedMs = HG.dataIn.readInt();
        Unit.dirty = false;
        // Spins until the canvas reports ready, with no timeout.
        while (!GameCanvas.getInstance().isReady())
        {
        }
      }
      catch (Exception exception) {
        exception.printStackTrace();
      }
      HG.byteOut = null;
      HG.dataOut = null;
      HG.byteIn = null;
      HG.dataIn = null;
    }

    public final void saveCheckpoint(int checkpoint)
    {
      HG.openStore(checkpoint);
      // The slot argument must be 4..8 to index bonusStates. The stored byte is the low byte of
      // the checkpoint field, not of the argument.
      this.bonusStates[(checkpoint - 4)] = ((byte)this.checkpoint);
      saveProgress();
      // Copies the record just written under pageNumber into the checkpoint's own record.
      HG.writeRecord(checkpoint, HG.readRecord(pageNumber));

      this.hasFocus = true;
    }

    public static final void spawnEffect(int effectType, int x, int y) {
      if (effectType == 0)
        return;
      // Slots form a ring. effectHead advances on every spawn and overwrites the oldest slot
      // whether or not it is still live. Animation buffers are allocated once per slot and reused.
      synchronized (GameCanvas.effectType)
      {
        GameCanvas.effectType[effectHead] = ((byte)effectType);
        effectX[effectHead] = ((short)x);
        effectY[effectHead] = ((short)y);
        if (effectFrames[effectHead] == null)
          effectFrames[effectHead] = HG.newAnimation(-1);
        switch (effectType)
        {
        case 6:
          HG.setAnimation(effectFrames[effectHead], 76);
          effectLife[effectHead] = 500;
          break;
        case 7:
          HG.setAnimation(effectFrames[effectHead], 79);
          effectLife[effectHead] = 500;
          break;
        case 11:
          HG.setAnimation(effectFrames[effectHead], 77);
          effectLife[effectHead] = 500;
          break;
        case 12:
          HG.setAnimation(effectFrames[effectHead], 78);
          effectLife[effectHead] = 500;
          break;
        case 13:
          HG.setAnimation(effectFrames[effectHead], 80);
          effectLife[effectHead] = 500;
          break;
        case 14:
          // No sound is played while state is 102.
          if (state != 102)
            HG.playSound(20);
          HG.setAnimation(effectFrames[effectHead], 77);
          effectLife[effectHead] = 500;
          break;
        default:
          break;
        }
        effectHead = ((effectHead + 1) % GameCanvas.effectType.length);
      }
    }

    public static final void spawnBurst(int effectType, int x, int y, short param1, short param2, int param3)
    {
      if (effectType == 0)
        return;
      synchronized (GameCanvas.effectType)
      {
        GameCanvas.effectType[effectHead] = ((byte)effectType);
        effectX[effectHead] = ((short)x);
        effectY[effectHead] = ((short)y);
        if (effectFrames[effectHead] == null)
          effectFrames[effectHead] = HG.newAnimation(param1);
        switch (effectType)
        {
        case 8:
          // Type 8 is stored as 9, so both share the falling-debris update.
          GameCanvas.effectType[effectHead] = 9;
          HG.setAnimation(effectFrames[effectHead], 75);
          effectFrames[effectHead][2] = param1;
          effectFrames[effectHead][3] = param2;
          // Life starts at Short.MAX_VALUE, so in practice these end by leaving the screen or
          // hitting a wall, not by timing out.
          effectLife[effectHead] = 32767;
          effectDx[effectHead] = ((byte)HG.randomBetween(-5, 5, true));
          effectDy[effectHead] = ((byte)-HG.random(10, true));
          break;
        case 10:
        case 15:
          effectFrames[effectHead][2] = param1;
          effectFrames[effectHead][3] = param2;
          HG.setAnimation(effectFrames[effectHead], -1);
          effectLife[effectHead] = 32767;
          effectDx[effectHead] = ((byte)param3);
          effectDy[effectHead] = ((byte)HG.randomBetween(-2, 0, true));
          effectPeriod = Math.max(effectPeriod, 6);
          break;
        default:
          break;
        }
        effectHead = ((effectHead + 1) % GameCanvas.effectType.length);
      }
    }

    public static final void updateEffects()
    {
      synchronized (GameCanvas.effectType)
      {
        for (int i = 0; i < effectType.length; i++)
        {
          if (effectType[i] != 0)
          {
            // Life drops 30 per update, so a 500 effect disappears on the 17th update (500 - 30*17
            // = -10).
            effectLife[i] -= 30;
            if (effectLife[i] < 0)
            {
              effectLife[i] = 0;
              effectType[i] = 0;
            }
            else {
              if (cursorPos != 0)
                effectY[i] = ((short)(effectY[i] + cursorPos));

              HG.animate(effectFrames[i]);
              switch (effectType[i])
              {
              case 8:
              case 9:
                effectX[i] = ((short)(effectX[i] + effectDx[i]));
                effectY[i] = ((short)(effectY[i] + effectDy[i]));
                // Gravity: dy grows every update while rising and every fourth frame while
                // falling.
                if ((frameCounter % 4 == 0) || (effectDy[i] < 0))
                  effectDy[i] += 1;
                if (((effectY[i] > screenHeight) || (Unit.collides(effectX[i] + 18, effectY[i], false))))
                {
                  effectType[i] = 0;
                }
                break;
              case 10:
                effectX[i] = ((short)(effectX[i] + effectDx[i]));
                effectY[i] = ((short)(effectY[i] + effectDy[i]));
                if ((frameCounter % 4 == 0) || (effectDy[i] < 0))
                  effectDy[i] += 1;
                if (((effectY[i] > screenHeight) || (Unit.collides(effectX[i] + HG.spriteData[954] / 2, effectY[i], true))))
                {
                  effectType[i] = 0;
                }

                break;
              case 15:
                effectY[i] = ((short)(effectY[i] + effectDy[i]));
                if ((frameCounter % 4 == 0) || (effectDy[i] < 0))
                  effectDy[i] += 1;
                // Life steps by 30, so this moves x once every 4 updates.
                if ((32767 - effectLife[i]) % 120 == 0)
                  effectX[i] = ((short)(effectX[i] + effectDx[i]));
                if (((effectY[i] > screenHeight) || (Unit.collides(effectX[i] + HG.spriteData[954] / 2, effectY[i], true))))
                {
                  effectType[i] = 0;
                }
                break;
              default:
                break;
              }
            }
          }
        }
      }
    }

    public final void drawEffects(Graphics graphics, boolean draw) {
      synchronized (GameCanvas.effectType)
      {
        for (int i = 0; i < effectType.length; i++)
        {
          // Two passes: with draw set, everything except types 10, 14 and 15 is drawn; otherwise
          // only those three are drawn. This lets the caller layer them separately.
          if (draw)
          {
            switch (effectType[i])
            {
            case 0:
            case 10:
            case 14:
            case 15:
              break;
            default:
              HG.drawAnimation(graphics, effectFrames[i], effectX[i], effectY[i]); } continue;
          }

          switch (effectType[i])
          {
          case 10:
          case 14:
          case 15:
            HG.drawAnimation(graphics, effectFrames[i], effectX[i], effectY[i]);
          }
        }
      }
    }

    public static final void fireProjectile(int effectType, int x, int column)
    {
      if (effectType <= -1)
        return;
      // spawnEffect is called while animSlots is held and then locks effectType. Code taking both
      // locks must use the same order.
      synchronized (animSlots) {
        // When removeAnimAt reports true for this x, nothing is fired.
        if (removeAnimAt(x))
          return;
        animSlots[effectCount] = ((byte)effectType);
        animX[effectCount] = ((short)x);
        animColumn[effectCount] = ((byte)column);
        if (animFrames[effectCount] == null)
          animFrames[effectCount] = HG.newAnimation(-1);
        HG.setAnimation(animFrames[effectCount], 87 + effectType);

        // The column index is converted to pixels at 36 per cell. y is panelTop minus cellRows
        // cells, plus blockedColumns[column] cells, plus a per-animation sprite offset. For
        // example, 400 - 8*36 + 2*36 = 184 before the offset.
        spawnEffect(6, x * 36, panelTop - cellRows * 36 + Unit.blockedColumns[column] * 36 + HG.spriteData[(HG.animationData[(87 + effectType)][0] * 10 + 7)]);

        HG.playSound(22);
        effectCount = ((effectCount + 1) % animSlots.length);
      }
    }
}
