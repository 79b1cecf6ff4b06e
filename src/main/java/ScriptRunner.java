/*
 * Runs packed 32-bit script words that drive scripted events on a battle screen. runScript scans
 * an int array and keeps each word whose top nibble equals the requested trigger type and whose
 * second nibble is 0 or the current op. It then dispatches on a 4-bit opcode to helpers, which
 * decode further bit fields and change shared state on the BattleScreen (scriptBusy, inScript,
 * flags, timedOps, camera) and on its GameCanvas engine. Several helpers block by looping
 * tickFrame until a condition changes. Some opcodes re-enter runScript with trigger types 9, 10 or
 * 11 to run follow-up branches. Entity wandering, queued movement and camera panning helpers are
 * kept alongside.
 */
import java.util.Vector;

public class ScriptRunner {
  protected GameCanvas engine;
  protected BattleScreen game;
  /**
   * Set by tryApplyStat to the result of its last stat change.
   */
  boolean actionSucceeded = false;
  int tempCount = 0;
  int tempFlag = 0;
  
  /**
   * The engine is taken from the screen, so the screen must already hold its engine when this
   * runner is built.
   */
  public ScriptRunner(BattleScreen game){
    this.game = game;
    engine = game.engine;
  }

  /**
   * Word layout: bits 28-31 are the trigger type, bits 24-27 the mode (0 matches any op) and bits
   * 20-23 the opcode. The method refuses to run for a null script, for op 7, or while
   * game.inScript is set; waitForTurn and runAction set that flag, so nested triggers are ignored
   * while they block. It returns true early after opcode 1 and after a scene-changing opcode 14.
   * It returns false when opcode 6, 10 or 12 reports failure. Otherwise it returns whether a
   * pre-step processTurn ran.
   */
  boolean runScript(int[] script,int type,int op,int runOp,String[] strings,Actor a) {
    if (script==null||op==7) return false;
    if(game.inScript) return false;
    
    boolean flag=false;
    for (int i = 0; i < script.length;++i) {
      // Example: 0x40500006 decodes to type 4, mode 0, opcode 5, with 6 in the low three bits.
      if (((script[i]>>28)&0xf)==type) {
        int mode=(script[i]>>24)&0xf;
        if(mode==0||mode==op){
          int id=(script[i]>>20)&0xf;
          engine.actionTimer=0;
          // Clears the player's pending moves before each matching word, unless a blocking script
          // step is already in progress.
          if(game!=null&&game.battleData!=null&&!game.scriptBusy){
            game.battleData.moveQueue.removeAllElements();
            game.moveQueued=false;
          }
          int subId=0;
          // Bits 16-19 are the runEntityOp code and are read here only so the pre-step test below
          // can single out entity op 1.
          if(id==10){
            subId=(script[i]>>16)&0xf;
          }
          // For trigger type 4, opcodes 0, 1, 4, 5, 11, 12, 13, 15 and entity op 1 first face the
          // player (only when it has no queued moves), run one engine turn and mark the result
          // true. In the example 0x40500006, opcode 5 with low bits 6 skips this step.
          if(type==4&&id!=14&&id!=3&&id!=8&&id!=2&&id!=7&&id!=6&&id!=9&&id!=10||(type==4&&id==10&&subId==1)){
            if(type==4&&id==5){
              if((script[i]&0x7)!=6){
                if(game.battleData.moveQueue.size()==0) game.battleData.moveTo(game.battleData.stats[9],game.battleData.stats[11],0);
                engine.processTurn();
                flag=true;
              }
            }else{              
              if(game.battleData.moveQueue.size()==0) game.battleData.moveTo(game.battleData.stats[9],game.battleData.stats[11],0);
              engine.processTurn();
              flag=true;
            }
          }
          switch (id) {
          case 0:
            showDialogText(a,script[i],strings);
            break;
          case 1:
            runCommand(script[i]);
            return true;
          case 2:
            placeUnit(id,script[i]);
            break;
          case 3:
            // Bits 12-19 select the map, bits 4-11 the offset and bits 0-3 the direction. Map 255
            // means the current map.
            int combatUnit=(script[i]>>12)&0xff;
            int offset=(script[i]>> 4)&0xff;
            int direction=(script[i]>> 0)&0xf;
            if(combatUnit==255)combatUnit=game.currentMapId;
            game.getScriptByte(combatUnit, offset, direction, true);
            break;
          case 4:
            runTimedOp(script[i],a,strings);
            break;
          case 5:
            applyMoveFlag(type,script[i],a);
            break;
          case 6:
            if(!tryApplyStat(script[i]))return false;
            break;
          case 7:
            runSpecial(script[i]);
            break;
          case 8:
            updateTileInfo(script[i],strings);
            break;
          case 9:
            // Bits 17-19 are the action type, bits 12-16 the actor id, bits 6-11 the first
            // argument and bits 0-5 the second.
            int setAction=(script[i]>>17)&0x7;
            runAction((script[i]>>12)&0x1f,setAction,(byte)((script[i]>>6)&0x3f),(byte)((script[i]>>0)&0x3f));
            break;
          case 10:
            if(!runEntityOp(script[i],script,op, runOp,strings,a))return false;
            break;
          case 11:
            // Cost check: bits 15-19 index the prompt string, bits 12-14 the cost kind, bits 5-11
            // the amount and bits 0-4 the second amount. Declining, or failing canAfford when that
            // second amount is positive, runs the type-10 words. Accepting runs the type-9 words.
            // When the second amount is 0, affordability is not checked.
            int call=(script[i]>>15)&0x1f;
            int gptType=(script[i]>>12)&0x7;
            int gp=(script[i]>>5)&0x7f;
            int mp=(script[i]>>0)&0x1f;
            String msg=strings[call];
            if(!DialogBox.getInstance(game).askConfirm(msg, 2)){
              runScript(script, 10, op, runOp, strings, a); 
              break;
            }
            if(mp>0){
              if(!game.battleData.canAfford(gptType, gp, mp)){
                runScript(script, 10, op, runOp, strings, a); 
                break;
              }
            }
            runScript(script, 9, op, runOp, strings, a);
            break;
          case 12:
            if(!executeOps(script[i], script, op, runOp, strings, a))return false;
            break;
          case 13:
            // Bits 18-19 select the effect group, bits 12-17 the target id, bits 6-11 and 0-5 the
            // two arguments.
            int efCode=(script[i]>>18)&0x3;
            int efTarget=(script[i]>>12)&0x3f;
            int efKind=(script[i]>>6)&0x3f;
            int efValue=(script[i]>>0)&0x3f;
            applyEffect(efTarget,efCode,(byte)efKind,(byte)efValue);
            break;
          case 14:
            if(handleMode(script[i],a,mode)) return true;
            break;
          default:
            break;
          }        
        }
      }
    }
    return flag;
  }
  
  /**
   * Bits 15-19 pick the operation and bits 10-14, 5-9 and 0-4 give three 5-bit arguments. The
   * parameters named type and op receive runScript's op and runOp. Every path returns true.
   */
  private boolean executeOps(int code,int[] script,int type,int op,String[] strings,Actor a){
    int ops=(code>>15)&0x1f;
    int args1=(code>>10)&0x1f;
    int args2=(code>> 5)&0x1f;
    int args3=(code>> 0)&0x1f;
    String[] select;
    switch (ops) {
    case 0:
      // The first line is the menu title and the remaining lines are the options, so nothing is
      // shown unless there are at least two lines. Picking option v runs the type-11 words with op
      // v+1. For "Go?\nYes\nNo", choosing No gives v=1 and runs words whose mode is 0 or 2.
      select=engine.game.split(strings[args1],'\n');
      if(select.length>1){
        String title=select[0];
        String[] options=new String[select.length-1];
        for(int i=0;i<options.length;++i){
          options[i]=select[i+1];
        }
        int v=DialogBox.getInstance(game).showMenu(title,options);
        if(v>=0){
          runScript(script, 11, v+1, v+1, strings, a);
        }
      }
      break;
    case 1:
      waitForTurn();
      break;
    case 2:
      //set dir;
      Actor a1=(Actor) game.spawnedUnits.elementAt(args1);
      a1.flags[9]=(byte)args2;
      break;
    case 3:
      // Operation 3 is a group of single settings chosen by args1, with args2 as the value where
      // one is needed.
      switch(args1){
      case 0:
        game.viewMode=(byte) args2;
        break;
      case 1:
        game.skipDialog=true;
        break;
      case 2:
        game.pauseTime=50;   
        break;
      case 3:
        game.endOnTurn=true;
        break;
      case 4:
        // Removes only the first timed op whose id (element 0) equals args2.
        for(int i=0;i<game.timedOps.size();++i){
          if(((int[]) game.timedOps.elementAt(i))[0]==args2) {
            game.timedOps.removeElementAt(i);
            break;
          }
        }
        break;
      case 5:
        game.flags[0]=1;
        break;
      case 6:
        game.flags[1]=1;
        break;
      case 7:
        game.battleData.morale=100;
        if(args2==1) game.lockCursor=true;
        break;
      case 8:
        // Toggles flags[2] between 0 and 1.
        if(game.flags[2]==0){
          game.flags[2]=1;
        }else{
          game.flags[2]=0;
        }
        break;
      case 9:
        game.invertFlag=!game.invertFlag;
        break;
      case 10:
        game.flags[3]=1;
        break;
      case 11:
        game.cursorRow=(byte)args2;
        break;
      case 12:
        game.pendingText = strings[args2];
        break;
      case 13:
        game.reloadMap=true;
        break;
      case 14:
        // Two 5-bit fields form a decimal number: args2 3 and args3 4 give level 34.
        game.startingLevel=(byte)(args2*10+args3);
        break;
      case 15:
        // args2 31 puts the cursor at (args3, args3). Any other value queues an event holding that
        // one-byte code; codes 15 and up also carry strings[args3].
        if(args2==31){
          game.cursorX=(byte)args3;
          game.cursorY=(byte)args3;
        }else{
          byte[] data=new byte[1];
          data[0]=(byte)args2;
          Vector a2=new Vector();
          a2.addElement(data);
          if (args2 >= 15) {
            a2.addElement(strings[args3]);
          }
          game.eventQueue.addElement(a2);
        }
        break;
      case 16:
        game.menuSlot=(byte)args2;
        break;
      case 17:
        game.battleData.itemList.removeAllElements();
        // Replaces the item slot table with 60 empty slots of 4 bytes each.
        game.battleData.itemSlots=new byte[60][4];
        break;
      case 18:
        BattleScreen.fastForward=!BattleScreen.fastForward;
        break;
      case 19:
        game.flags[4]=1;
        // flags[4] was just set to 1, so only stageFlags[7] decides whether the message and spawn
        // happen.
        if(engine.stageFlags[7]>0&&game.flags[4]>0){
          DialogBox.getInstance(game).showMessage(game.strings[297], null, 2);
          game.spawnUnitAt(4, 0, 0);
        }else{
          game.flags[4]=1;    
        }
        break;
      case 20:
        BattleScreen.showGrid=!BattleScreen.showGrid;
        break;
      case 21:
        engine.clearScreen();
        break;
      case 22:
        BattleScreen.battleMode=(byte) args2;
        game.battleData.moveTo(game.battleData.stats[9],game.battleData.stats[11],0);
        break;
      case 23:
        if(args2==0){
       game.engine.invert=false; 
        }else{
       game.engine.invert=true; 
        }
        break;
      case 24:
        PlayerData ud = engine.world.createEntity(1,game.worldUnits);
        ud.flags[58]=(byte)(args2*10+args3);
        break;
      case 25:
        ((GamePanel) game.panels.elementAt(0)).layoutMenus();
        ((GamePanel) game.panels.elementAt(0)).updatePanel();
        break;
      case 26:
        // Recomputes each party unit's flags[14] and flags[15] from its level flags[5]. The level
        // is capped at 65 for category-0 rows (which are matched against the unit's table value)
        // and at 75 for category-1 rows.
        for(int i=0;i<game.battleData.units.size();++i){
          PlayerData data=(PlayerData) game.battleData.units.elementAt(i);
          int loveConfig=GameCanvas.readTable(game.engine.unitTable,data.flags[20],1,0,null,false);
          byte lvl=data.flags[5];
          byte lv=data.flags[5];
          if(lvl>65) lvl=65;
          if(lv>75) lv=75;
          data.flags[14]=findMatchingIndex(lvl,0,loveConfig);
          data.flags[15]=findMatchingIndex(lv,1,0);
          data.refreshStats(data.flags[20]);
        }
        break;
      case 27: {
        // The hero index selects a tile from row 1 of tileIndices, and that tile's sprite frames
        // and info replace the player's before sync.
        engine.heroIndex = (byte) args2;
        short ti = game.tileIndices[1][engine.heroIndex];
        game.battleData.spriteFrames = engine.tileSprites[ti];
        game.battleData.spriteInfo = engine.tileFlags[ti];
        game.battleData.sync();
        break;
      }
      default:
        break;
      } 
      break;
    case 5:
      // A timed op record holds its id and two arguments in slots 0-2. Slots 3 and 4 are filled
      // later by operation 6.
      int[] var=new int[5];
      var[0]=args1;
      var[1]=args2;
      var[2]=args3;
      game.unitStates=null;
      game.timedOps.addElement(var);
      break;
    case 6:
      // Unlike the removal in 3/4, this updates every record with the matching id.
      for(int i=0;i<game.timedOps.size();++i){
        if(((int[]) game.timedOps.elementAt(i))[0]==args1){
          ((int[]) game.timedOps.elementAt(i))[3]=args2;
          ((int[]) game.timedOps.elementAt(i))[4]=args3;
        }
      }
      break;
    case 7:
      engine.game.setEntry(args1, strings[args2]);
      break;
    case 8:
      engine.game.removeEntry(args1);
      break;
    case 9:
      game.encounterId=(byte) args1;
      break;
    case 11:
      game.battleData.removeItem(args1);
      break;
    case 12:
      byte temp=game.slotUnits[args1];
      game.slotUnits[args1]=game.slotUnits[args2];
      game.slotUnits[args2]=temp;
      break;
    case 13:
      // args3 1 commits counts[2] and counts[3] into counts[0] and counts[1] for every unit at no
      // charge. Otherwise the pending gains are summed and charged. currentPower ends as the last
      // unit's level, so 4 units with the last at level 25 give cost 25*4/10=10, and 1000 gold is
      // taken. A zero cost is raised to 1.
      int diff=0;
      byte currentPower=0;
      if(args3==1){
        for(int i=0;i<game.battleData.units.size();++i){
          PlayerData data=(PlayerData) game.battleData.units.elementAt(i);
          data.counts[0]=data.counts[2];
          data.counts[1]=data.counts[3];
        }
      }else{
        for(int i=0;i<game.battleData.units.size();++i){
          PlayerData data=(PlayerData) game.battleData.units.elementAt(i);
          currentPower=data.flags[5];       
          diff+=data.counts[2]-data.counts[0];
          diff+=data.counts[3]-data.counts[1];
        }
        if(diff>0){
          int cost=currentPower*game.battleData.units.size()/10;
          if(cost==0) cost=1;
          String msg=game.strings[267]+game.strings[240]+game.prefix+1+cost*100+game.suffix+game.strings[126]+game.strings[241];
          // Short-circuit evaluation means canAfford is only asked after the player confirms.
          if(DialogBox.getInstance(game).askConfirm(msg, 2)&&game.battleData.canAfford(0,cost, 0)){
            game.battleData.gold-=cost*100;
            for(int i=0;i<game.battleData.units.size();++i){
              PlayerData data=(PlayerData) game.battleData.units.elementAt(i);
              data.counts[0]=data.counts[2];
              data.counts[1]=data.counts[3];
            }
            DialogBox.getInstance(game).showMessage(strings[args1],null,2);
          }
        }else{
          // No pending gain shows the args2 message instead.
          DialogBox.getInstance(game).showMessage(strings[args2],null,2);
          break;
        }        
      }
      break;
    case 14:
      switch(args1){
      case 0:
        game.cursorMode=(byte) (args2*10+args3);
        break;
      case 1:
        game.overrideX=(short) args2;
        game.overrideY=(short) args3;
        break;
      default:
        break;
      }     
      break;
    case 15:
      // Marks the screen as waiting for input with key args1*10+args2 and value args3. It also
      // hands this screen and engine to CommandMenu's static fields.
      game.waitingInput=true;
      game.pendingKey = (byte) (args1*10+args2);
      game.pendingValue = (byte) args3;
      CommandMenu.game=game;
      CommandMenu.screen=game.engine;
      break;
    case 16:
      // args1 0 blocks here, polling a key every 50 delay units and ending the frame each time,
      // until a key arrives. Any other args1 just ends the wait.
      if(args1==0){
        while(true){
          if(engine.pollKey()!=0){
            game.waitingInput=false;
            engine.processTurn();
            break;
          }
          engine.delay(50);
          engine.endFrame();
        }           
      }else{
        game.waitingInput=false;
      }
      break;
    default:
      break;
    }
    return true;
  }

  /**
   * Scans table rows from 1 up to half the row count minus two. A row qualifies when column 1
   * equals lvl and, for category 0, column 2 equals upgrades. The last qualifying row whose
   * column-3 threshold is at most is wins; if none qualifies the result is 0. Example: category-1
   * thresholds 10, 30, 50 in rows 1-3 with is=35 give row 2.
   */
  byte findMatchingIndex(int is,int lvl,int upgrades) {
    byte mapId=0;
    for(int i=1;i<engine.tableRows.size()/2-1;++i){
      int trial=GameCanvas.readTable(game.engine.tableRows,i,3,0,null,false);
      int req=GameCanvas.readTable(game.engine.tableRows,i,2,0,null,false);
      int category=GameCanvas.readTable(game.engine.tableRows,i,1,0,null,false);
      if(lvl==category&&(lvl!=0||req==upgrades)){
        if(is>=trial){
          mapId=(byte) i;
        }
      }
    }
    return mapId;
  }

  /**
   * Bits 14-19 give the page, bits 8-13 x, bits 2-7 y and bits 0-1 f. Outside map 0, the actions
   * saved by queueAction are replayed through getScriptByte before the scene changes. Exceptions
   * during replay are swallowed, so the queue is still cleared and the scene still entered.
   */
  private void runCommand(int i) {
    int page = (i >> 14) & 63;
    int x = (i >> 8) & 63;
    int y = (i >> 2) & 63;
    int f = i & 3;
    if (game.currentMapId!=0) {
      try {
        for (int k = 0; k < engine.queuedActions.size(); ++k) {
          game.getScriptByte(((byte[]) engine.queuedActions.elementAt(k))[0],
              ((byte[]) engine.queuedActions.elementAt(k))[1],
              ((byte[]) engine.queuedActions.elementAt(k))[2],true);
        }
      } catch (Exception ignored) {}
      engine.queuedActions.removeAllElements(); 
    }
    enterScene(page, x, y, f);
  }
  
  /**
   * Bits 14-19 give the page, bits 9-13 the line, bits 7-8 the mode and bits 0-6 the enemy level.
   * The type argument is the mode nibble of the calling word. Only modes 1 and 0 (the latter just
   * while battleMode is 0) enter a new scene and return true, which ends runScript.
   */
  private boolean handleMode(int code,Actor a,int type){
    int page = (code >> 14) & 63;
    int line = (code >> 9) & 31;
    int mode = (code >> 7) & 3;
    int senectras = code & 127;
    if(mode==1){
      game.lastStage=game.viewMode;
      game.encounterId=(byte) page;
      BattleScreen.enemyLevel=(byte) senectras;
      GamePanel.active=false;
      game.actionType=1;
      enterScene(0, BattleScreen.appName, BattleScreen.menuTitle,0);
      return true;
    }else if(mode==0&&BattleScreen.battleMode==0){
      // Records this map, line and type so runCommand can replay them when the scene returns.
      queueAction(game.currentMapId, line, type);
      game.getScriptByte(game.currentMapId, line, 6,true);
      game.lastStage=game.viewMode;
      game.encounterId=(byte) page;
      BattleScreen.enemyLevel=(byte) senectras;
      game.actionType=0;
      enterScene(0, BattleScreen.appName, BattleScreen.menuTitle,0);
      return true;
    }else if(mode==2){
      // Mode 2 switches the battle mode; page 1 also turns on fast-forward, and stats 36 and 22
      // become 1 and 8 in mode 1 or 0 and 6 otherwise.
      BattleScreen.battleMode=(byte) page;
      if(page==1) BattleScreen.fastForward=true;
      game.battleData.moveTo(game.battleData.stats[9],game.battleData.stats[11],0);
      if(BattleScreen.battleMode==1){
        game.battleData.stats[36]=1;
        game.battleData.stats[22]=8;        
      }else{
        game.battleData.stats[36]=0; 
        game.battleData.stats[22]=6; 
      }
    }else if(mode==3){
      BattleScreen.spawnMode=(byte) senectras;
    }
    return false;
  }
  
  /**
   * Bits 14-15 choose spawn (0) or filling a unit entry (1); bits 9-13, 7-8 and 0-6 supply the
   * sprite or index, frame and flag.
   */
  private void runSpecial(int i){
    int kind=(i>>14)&3;
    int sprite=(i>>9)&31;
    int frame=(i>>7)&3;
    int flag=i&127;
    switch(kind){
    case 0:
      game.spawnUnitAt(sprite,flag,frame);
      break;
    case 1:
      PlayerData unit=engine.world.getEntityByIndex(sprite,game.battleData);
      engine.world.fillUnitEntry(unit.grid,(byte)flag,(byte)frame,-1);
      break;
    default:
      break;
    }
  }

  /**
   * Bits 12-19 give the action, bits 4-11 a value stored with a +100 bias (stored 97 means -3),
   * and bits 0-3 the target. For targets 8 and 9 the action becomes value*10, and target 9 also
   * scales a negative value by 10. So target 9 with stored 97 gives action -30 and value -30.
   */
  private boolean tryApplyStat(int code) {
    int action=(code>>12)&255;
    int value=((code>>4)&255)-100;
    int target=code&15;    
    if(target==8||target==9){
      action=value*10;
      if(target==9&&value<0) value=value*10;
    }
    if(action==53&&target==3){
    }
    // The change is applied through battleData only after adjustStat accepts it.
    if(adjustStat(action,target,value,true)){
      actionSucceeded=true;
      game.battleData.applyChange(action,target,value,0);
      return true;
    }
    actionSucceeded=false;
    return false;
  }
  
  /**
   * Bits 10-19 give the map (255 means the current one), bits 5-9 the new flag (0 leaves it
   * unchanged) and bits 0-4 the flag slot. Maps without stageFlags are ignored.
   */
  private void updateTileInfo(int i,String[] strings){
    int activeUnit=game.getSlotValue(2,0,false);
    int unit=(i>>10)&1023;
    int type=(i>>5)&31;
    int p2=i&31;
    if(unit==255) unit=game.currentMapId;
    if(game.stageFlags[unit]!=null){
      if(type>0) game.stageFlags[unit][p2]=(byte) type;
      // On the active map, actors tied to the changed slot get stats[7] -1 so they are rebuilt.
      if(unit==activeUnit){
        for (int k = 0; k < game.actors.size(); k++) {
          Actor a=(Actor) game.actors.elementAt(k);
          if(a.stats[8]==p2){
            a.stats[7]=-1;
          }
        }
      }
      game.dirtyFlags|=2;
    }
  }
  
  /**
   * Bits 16-19 give the sub-op, bits 11-15 an index, bits 3-10 a state byte and bits 0-2 a target.
   * The parameters named type and op receive runScript's op and runOp. Every path returns true.
   */
  private boolean runEntityOp(int i,int[] script,int type,int op,String[] strings,Actor a){
    int code=(i>>16)&15;
    int index=(i>>11)&31;
    int state=(i>>3)&255;
    int target=(i>>0)&7;
    switch(code){
    case 0:
      Actor parent=null;
      // Index 0 or 1 means the player; larger indices look up an actor by its stats[13] id.
      if(index>1){
        parent=findEntityById(index);
      }else{
        parent=game.battleData;
      }
      if(game.battleData.moveQueue.size()==0){
        game.battleData.moveTo(game.battleData.stats[9],game.battleData.stats[11],0);
      } 
      // The unit just added sits at the end of spawnedUnits. It is placed above the parent: 5
      // pixels above the parent's top edge for sprite kind 1 in battle mode 1, otherwise 5 below
      // it. A parent at y 200 with height 40 gives 155 or 165.
      game.addUnitToSlot(1,1,state,52); 
      Actor after=(Actor) game.spawnedUnits.elementAt(game.spawnedUnits.size()-1);
      int kind=(parent.spriteInfo>>4)&63;
      if(kind==1&&BattleScreen.battleMode==1){
        after.stats[0]=parent.stats[0];
        after.stats[1]=parent.stats[1];
        after.positions[0]=parent.positions[0];
        after.positions[1]=(short) (parent.positions[1]-parent.height-5);
      }else{
        after.stats[0]=parent.stats[0];
        after.stats[1]=parent.stats[1];
        after.positions[0]=parent.positions[0];
        after.positions[1]=(short) (parent.positions[1]-parent.height+5);
      }
      if(target==1) waitForTurn();
      engine.processTurn();
      break;
    case 1:
      runScript(script,9, type, op,strings,a);
      break;
    case 2:
      game.cursorDir=-1;
      // Sub-ops 2 and 13 encode a unit's order, show it in the first panel and submit it, with
      // direction 1 for a battleData unit and -1 for a world unit.
      PlayerData unit=engine.world.getEntityByIndex(index,game.battleData);
      game.direction=1;
      unit.slot=0;
      unit.stepType=(byte) state;
      byte ord[]=unit.encode(unit);
      ((GamePanel) game.panels.elementAt(0)).setOrderData(ord); 
      unit.submit(unit.slot,1,ord,true);
      break;
    case 3:
      // Index 0 grows fadeHeight from 0 to half the screen height, and index 1 shrinks it back to
      // 0, one tickFrame per step. Target 1 then resets the fade. scriptBusy stays set for the
      // whole animation.
      engine.waitCounter=0;
      game.scriptBusy=true;
      if(index==0){
        game.mapRenderer.dialogDone=true;
        game.mapRenderer.fadeHeight=0;
        while(game.mapRenderer.fadeHeight<GameCanvas.screenHeight/2){
          tickFrame(true);
        }
      }else if(index==1){
        game.mapRenderer.dialogDone=false;
        while(game.mapRenderer.fadeHeight>0){
          tickFrame(true);
        }
      }
      if(target==1){
        game.mapRenderer.dialogDone=false;
        game.mapRenderer.fadeHeight=0;
      }   
      game.scriptBusy=false;
      break;
    case 4:
      game.helpTimer=40;
      // Only the first line of the string becomes help text, shown for 40 timer units.
      String info=engine.game.split(strings[state],'\n')[0];
      game.helpText=info;
      break;
    case 6:
      GamePanel panel=(GamePanel) game.panels.elementAt(0);
      if(index==0){
        panel.openCommandMenu(0);
      }
      break;
    case 7:
      PlayerData unit1=null;
      // Uses the last party unit whose flags[20] equals the 3-bit target. Indices 0-2 select
      // equipment slots flags[14] to flags[16].
      for(int k=0;k<game.battleData.units.size();++k){
        if(((PlayerData) game.battleData.units.elementAt(k)).flags[20]==target){
          unit1=(PlayerData)game.battleData.units.elementAt(k);
        }
      }
      if(index>2){
        System.out.println("指定人物身上增加装备error"+target);
        break;
      }
      unit1.flags[14+index]=(byte) state;
      unit1.refreshStats(unit1.flags[20]);
      break;
    case 8:
      PlayerData ud = engine.world.createEntity(index,game.worldUnits);
      // The damage is the state byte times 10, so state 7 deals 70.
      ud.applyDamage(ud, state*10, 0);
      break;
    case 9:
      BattleScreen.displayMode=(byte) index;
      game.battleData.moveTo(game.battleData.stats[9],game.battleData.stats[11],0);
      break;
    case 10:
      PlayerData data = engine.world.createEntity(index,game.worldUnits);
      // Scales positions[4..9] by state percent: state 150 turns 40 into 60.
      for(int k=0;k<6;++k){
        data.positions[4+k]=(short) (data.positions[4+k]*state/100);
      }
      break;
    case 11:
      PlayerData data1 = engine.world.createEntity(index,game.worldUnits);
      // Adds state percent of counts[2] to counts[0]: state 50 with counts[2] 200 adds 100.
      data1.counts[0]+=(data1.counts[2]*state)/100;
      break;
    case 12:
      game.phaseIndex=1;
      break;
    case 13:
      game.cursorDir=-1;
      PlayerData unit3=engine.world.getEntityByIndex(index,game.worldUnits);
      game.direction=-1;
      unit3.slot=0;
      unit3.stepType=(byte) state;
      byte ord3[]=unit3.encode(unit3);
      ((GamePanel) game.panels.elementAt(0)).setOrderData(ord3); 
      unit3.submit(unit3.slot,-1,ord3,true);
      break;
    case 14:
      PlayerData unit4=engine.world.getEntityByIndex(2,game.battleData);
      unit4.flags[37]++;
      break;
    case 15:
      BattleScreen.highlightMode=(byte) index;
      game.dirtyFlags|=2;
      break;
    case 16:
      game.dirtyFlags|=2;
      break;
    default:
      break;
    }
    return true;
  }  
  
  /**
   * Returns the first actor that has sprites and whose stats[13] equals id, or null when none
   * does.
   */
  private Actor findEntityById(int id){
    Actor a=null;
    for (int i = 0; i < game.actors.size(); i++) {
      if(((Actor) game.actors.elementAt(i)).sprites!=null&&((Actor) game.actors.elementAt(i)).stats[13] == id) {
        a = (Actor) game.actors.elementAt(i);
        break;
      }
    }
    return a;
  }
  
  /**
   * Stores a three-byte entry in the engine's queue, which runCommand replays through
   * getScriptByte.
   */
  private void queueAction(byte page,int x,int y){
    byte[] i=new byte[3];
    i[0]=page;
    i[1]=(byte) x;
    i[2]=(byte) y;
    engine.queuedActions.addElement(i);
  }
  
  /**
   * Bits 14-19 index the string, bits 10-13 give the phase and bits 0-3 a flag. scriptBusy is held
   * until the end, so runScript does not clear the player's moves meanwhile. Phase 12 returns
   * straight away. Phases 1 and 2 show speaker lines, phase 3 shows narration, and other phases
   * show nothing but still reset the dialog box.
   */
  private void showDialogText(Actor a,int i,String[] strings){
    engine.waitCounter=0;
    game.scriptBusy=true;
    int str=(i>>14)&63;
    int phase=(i>>10)&15;
    int val2=i&0xf;
    String[] lines;
    // Flag 0 turns the speaking actor to the opposite of the player's direction, outside view mode
    // 2: direction 3 becomes 1 and 0 becomes 2.
    if(val2==0&&a!=null&&game.viewMode!=2){
      byte target=game.battleData.stats[9];
      target=target>=2?(byte) (target-2):(byte) (target+2);
      a.moveTo(target,target,a.stats[10]);
    }
    if(phase==12){
      game.scriptBusy=false;
      return;
    }
    lines=engine.game.split(strings[str],'\n');
    switch(phase){
    case 1:
    case 2:
    case 12:
      for (int j=0; j<lines.length; ++j) {
        short[] index=null;
        // A line starting with '@' carries a two-digit face and a two-digit source before an
        // optional '$' actor id. "@0302$05Name:Hello" gives face 3, source 2, a camera pan to
        // actor 5, title "Name" and text "Hello". A '^' prefix skips the digits but still allows
        // '$'.
        char token = lines[j].charAt(0);
        if (token=='@'||token=='^') {
          lines[j] = lines[j].substring(1);
          if (token=='@') {
            int face, server;
            face = Integer.parseInt(lines[j].substring(0, 2));
            lines[j] = lines[j].substring(2);
            server = Integer.parseInt(lines[j].substring(0, 2));
            lines[j] = lines[j].substring(2);
            // Picks the portrait from the first row-1 tile whose type bits match
            // cursorTypes[source-1]; the index stays null if none matches. Sources 1 and 2 set
            // sideFlag.
            if (server > 0) {
              int matched = -1;
              for (int k =0; k< game.tileIndices[1].length; ++k) {
                short map = game.tileIndices[1][k];
                if ((engine.tileFlags[map] >> 4 & 63) == game.cursorTypes[server - 1]) {
                  matched = k;
                  break;
                }
              }
              if (matched >= 0) {
                index=engine.tileSprites[game.tileIndices[1][matched]][face];
              }
              if(server==1||server==2){
                engine.sideFlag=true;
              }else{
                engine.sideFlag=false;
              }
            }
          }
          if (lines[j].charAt(0) == '$') {
            lines[j] = lines[j].substring(1);
            String name = lines[j].substring(0, 2);
            byte id;
            // Reads a two-digit id when both characters parse, otherwise one digit, so "7N..."
            // yields 7.
            try{
              id = (byte) Integer.parseInt(name);
              lines[j] = lines[j].substring(2);
            }catch(Exception e){
              id = (byte) Integer.parseInt(lines[j].substring(0, 1));
              lines[j] = lines[j].substring(1);
            }
            for (int k = 0; k < game.actors.size(); k++) {
              Actor r = (Actor) game.actors.elementAt(k);
              if (id != 0 && r.stats[13] == id) {
                moveTowards(game.cameraX, game.cameraY, r.positions[0], r.positions[1],8);
                break;
              }
            }
            // Id 1 pans the camera to the player.
            if (id == 1) { 
              moveTowards(game.cameraX, game.cameraY, game.
                  battleData.positions[0], game.battleData.positions[1],8);
            }
          }
          // text before a colon is the speaker's name
          for(int k=0;k<lines[j].length();++k){
            char c=lines[j].charAt(k);
            if(c==':'||c=='：'){
              DialogBox.getInstance(game).title=lines[j].substring(0, k);
              lines[j]=lines[j].substring(k+1);
              break;
            }
          }
          DialogBox.getInstance(game).showMessage(lines[j],index,phase);
          // A break request stops the remaining lines and is cleared so the next dialog is not cut
          // short.
          if (game.breakDialog) {
            game.breakDialog=false;
            break;
          }
        }
      }
      break;
    case 3:
      for(int j=0;j<lines.length;++j){
        // Narration is cut off on story maps once their intro has played.
        if (game.isStoryMap(game.currentMapId) && game.introPlayed) break;
        DialogBox.getInstance(game).showMessage(lines[j],null,4);
      }
      break;
    }
    DialogBox.getInstance(game).reset();
    // Map 33 skips the redraw request and frame end.
    if(game.currentMapId!=33){
      game.dirtyFlags|=1;
      engine.endFrame();
    }
    game.scriptBusy=false;
  }
  
  /**
   * phase is the trigger type. A null actor is allowed only for types 12 and 4. Bits 15-19 give an
   * id, bits 8-14 a state, bits 3-7 an attribute and bits 0-2 a direction or a special flag.
   */
  private void applyMoveFlag(int phase,int i,Actor a){
    if(a==null&&phase!=12&&phase!=4) return;
    int face=(i>>15)&31;
    int server=(i>>8)&127;
    int attr=(i>>3)&31;
    int flag=i&7;
    if(flag<4){
      a.stats[13]=(byte) face;
      a.setState(server,0,0,false);
      // Only actors with more than 15 stats keep the state, attribute and animation fields. State
      // 0 also resets the animation and takes its attribute from the word. Sprite kind 59 always
      // gets attribute 6.
      if(a.stats.length>15){
        a.stats[30]=(byte) server;
        if(server==0) {
          a.resetAnimation();
          a.stats[36]=1;
        }
        if(server==0) a.stats[22]=(byte) attr;
        if(((a.spriteInfo>>4)&63)==59) a.stats[22]=6;
      }
      a.moveTo(flag,flag,0);
    }else if(flag==4){
      BattleScreen.highlightMode=(byte)face;
      game.dirtyFlags|=2;
    }else if(flag==5){
      game.introScrolling=true;
      game.introOffset=0;
    }
  }
  
  /**
   * Bits 17-19 choose the operation, bits 12-16 a sub-type or speed, bits 6-11 and 0-5 two
   * arguments.
   */
  private void runTimedOp(int op,Actor a,String[] config){
    int flags = (op>>17)&0x7;
    int t = (op>>12)&0x1f;
    int arg1 = (op>>6)&0x3f;
    int arg2 = op&0x3f;    
    switch(flags){
    case 1:
      engine.waitCounter=0;
      // Sub-op 1 switches level: it records the level and row, clears all panels and sets screen
      // mode 4.
      game.getSlotValue(0,11,true);
      game.level=(byte) t;
      game.lastUnitSceneY=(byte) arg1;
      game.pageNum=0;
      game.panels.removeAllElements();
      game.panels.trimToSize();
      engine.screenMode=4;
      game.dirtyFlags|=1;
      break;
    case 2:
      //set title loc
      game.mapRenderer.shakeTimer=(byte) arg1;
      game.mapRenderer.shakeFlags=(byte) arg2;
      break;
    case 5:
      // Converts tile (arg1, arg2) to a screen point and pans the camera there at speed t per
      // frame.
      short[] index=new short[2];
      game.toScreenPos(arg1, arg2, index);
      game.scriptBusy=true;
      moveTowards(game.cameraX,game.cameraY,index[0],index[1],t);
      game.scriptBusy=false;   
      break;
    case 6:
      // Sub-type 2 waits 10*arg1 frames, so arg1 3 runs 30 tickFrame calls. Sub-types 0 and 1 open
      // and close the curtain, waiting only when arg1 is nonzero. The curtain opens to 1/6 of the
      // screen height in view modes below 2 and 1/15 otherwise.
      if(t==2){
        engine.waitCounter=0;
        int k=0;
        game.scriptBusy=true;
        while(k<10*arg1){
          ++k;
          tickFrame(true);
        }
        game.scriptBusy=false;
      }else if(t==0){
        engine.waitCounter=0;
        game.mapRenderer.scrolling=true;
        game.mapRenderer.curtainHeight=0;
        if(arg1!=0){
          while(game.mapRenderer.curtainHeight<(game.viewMode<2?GameCanvas.screenHeight/6:GameCanvas.screenHeight/15)){
            tickFrame(true);
          }
        }
      }else if(t==3){
        game.mapRenderer.startColorFlash((byte)arg1,(byte)arg2);
      }else if(t==4){
        game.mapRenderer.setMode(arg1);
      }else if(t==1){
        engine.waitCounter=0;
        game.mapRenderer.scrolling=false;
        if(arg1!=0){
          while(game.mapRenderer.curtainHeight>0){
            tickFrame(true);
          }
        }
      }else if(t==5) {
        if(arg1==0){
          game.useAlt=false;
         game.engine.game.resetState(0); 
        }else{
          game.useAlt=true;
          game.engine.game.resetState(1);
        }
      }
      break;
    case 7:
      if(DialogBox.getInstance(game).askConfirm(game.confirmText+engine.game.getLineText(4,9), 2)){
        game.battleData.moveTo(game.battleData.stats[9],game.battleData.stats[11],0);
        engine.refreshCanvas(true);
        break;
      }
      break;
    default:
      break;
    }
  }
  
  /**
   * Bits 14-19 give the unit id, bits 12-13 the type and bits 6-11 and 0-5 the tile. Tile (0,0)
   * places the unit on the player's tile and (63,63) on the tile under the screen centre. In both
   * cases the last spawned unit's position is then overwritten.
   */
  private void placeUnit(int id,int line){
    int unitId=(line>>14)&63;
    int type=(line>>12)&3;
    int tileX=(line>>6)&63;
    int tileY=line&63;
    boolean customPlace=false;
    int posX=0;
    int posY=0;
    if (tileX == 0 && tileY == 0) {
      customPlace=true;
      tileX=game.battleData.stats[0];
      tileY=game.battleData.stats[1];
      posX=tileX;
      posY=tileY;
    } else if (tileX == 63 && tileY == 63) {
      customPlace=true;
      posX=GameCanvas.screenWidth / 2 - game.viewOffsets[6];
      posY=GameCanvas.screenHeight / 2 - game.viewOffsets[7];
      short[] coord=new short[2];
      game.screenToIso(posX,posY,coord,true);
      tileX=coord[0];
      tileY=coord[1];
    }
    game.addUnitToSlot(tileX,tileY,type,unitId);
    if(customPlace){
      Actor a1=(Actor) game.spawnedUnits.elementAt(game.spawnedUnits.size()-1);
        a1.positions[0]=(short) posX;
        a1.positions[1]=(short) posY;
    }
  }
  
  /**
   * Sets inScript so runScript refuses new triggers, ticks frames until turnDone is set by other
   * code, then clears the spawned units and both busy flags.
   */
  void waitForTurn(){
    game.scriptBusy=true;
    game.inScript=true;
    game.turnDone=false;
    while(!game.turnDone){
      tickFrame(true);
    }
    game.turnDone=false;
    game.spawnedUnits.removeAllElements();
    game.inScript=false;
    game.scriptBusy=false;
  }

  /**
   * With script true, the first dialog script runs with the op read by
   * getScriptByte(-1,0,0,false), but only when dialogRects exists. Otherwise the engine's default
   * view script runs with the slot value as both op and runOp. No actor is passed.
   */
  public void setScene(int type, boolean script) {
    int targetId=game.getSlotValue(1, 0, false);
    if (script) {
      int op;
      if(game.dialogRects!=null){
        op=game.getScriptByte(-1, 0, 0, false);
        runScript(game.dialogRects[0], type, op, targetId,game.dialogLines[0], null);
      }
    } else {
      runScript(engine.defaultViewId, type,
          targetId, targetId, 
          engine.defaultViewArgs, null);
    }
  }

  void enterScene(int i, int id, int col, int row) {
    // A sceneState of -1 first starts the engine's scene step and waits, 10 delay units per frame,
    // until sceneResult becomes nonzero.
    if (engine.sceneState == -1) {
      engine.sceneState = 1;
      engine.sceneResult = 0;
      while (engine.sceneResult == 0) {
        engine.delay(10);
        engine.endFrame();
      }
    }
    engine.loadingTipIndex=game.randomInt(275,289);
    game.lastTile=game.currentMapId;
    // Page 0 saves the player's position and direction before the stage changes.
    if(i==0){
      game.startX=game.battleData.positions[0];
      game.startY=game.battleData.positions[1];
      game.stageSeed=game.battleData.stats[9];
    }                    
    // Trigger-type 3 scripts run before startStage loads the new stage.
    setScene(3, true);
    game.readyUnits.removeAllElements();
    engine.world.startStage(i, id, col, row,false);
    engine.sceneResult = 2;
    engine.sceneFlag=0;
    if (game.isStoryMap(i)) {
      engine.sceneResult = -1;
    }
    short[] info=new short[2];
    // Map 0 centres the camera on tile (12,12); other maps centre it on tile (id, col).
    if(game.currentMapId!=0){
      game.toScreenPos(id, col, info);      
    }else{
      game.toScreenPos(12,12, info);      
    }
    game.cameraX=info[0];
    game.cameraY=info[1];
    game.updateView(game.cameraX, game.cameraY,false,true);    
    if(game.currentMapId!=0) game.addToSortedList(game.battleData);
    // 0x7f sets all seven dirty bits so everything is redrawn.
    game.dirtyFlags=0x7f;
  }

  /**
   * Advances one frame: it updates effects and units, handles tile contact and releases units. A
   * non-looping scratch animation hides itself on its last frame and sets a 500 delay. With flag
   * true the camera stays at cameraX/cameraY; otherwise it follows the player unless a menu is
   * open. Each call ends the frame and then delays 50, which paces every blocking loop here.
   */
  void tickFrame(boolean flag) {
    ++engine.tickCount;
    if(game.viewMode<2){
      game.updateEffects();
      game.battleData.update(-1,0);
    }else{
      game.applyToUnits((byte) -1,0);
    }
    game.handleTileTouch(-1,0);
    game.releaseUnits();
    if(game.scratchActor.visible){
      game.scratchActor.update(-1,0);
      if(!game.scratchActor.looping&&game.scratchActor.stats[6]==game.scratchActor.sprites[game.scratchActor.stats[7]].length-1) {
        game.scratchActor.visible=false;
        game.delayMs=500;
      }
    }
    if(flag){
      game.updateView(game.cameraX,game.cameraY,false,false); 
    }else{
      if(!game.menuOpen) game.mapRenderer.followTarget(game.battleData);
    }
    if(game.viewMode<2){
      game.readyUnits.removeAllElements();
      game.addToSortedList(game.battleData);
      game.resetUnitPositions();
    }
    ++game.counters[0];
    game.dirtyFlags|=1;
    engine.endFrame();
    engine.delay(50);
  }
  
  /**
   * Moves the camera by speed per axis each frame toward the destination, clamping the last step.
   * From (0,0) to (20,5) at speed 8, y reaches 5 on the first frame and x goes 8, 16, 20, taking
   * three frames. An axis with no distance gets a zero step and is ignored by the loop.
   */
  void moveTowards(short prevX,short prevY,short destX,short destY,int speed){
    int xStep=0;
    int yStep = 0;
    if(Math.abs(destX-prevX)>0){
      xStep=(destX-prevX)/Math.abs(destX-prevX)*speed;
    }
    if(Math.abs(destY-prevY)>0){
      yStep=(destY-prevY)/Math.abs(destY-prevY)*speed;
    }
    int curX=prevX;
    int curY=prevY;
    int moveX=1;
    int moveY=1;
    while((moveX!=0&&xStep!=0)||(moveY!=0&&yStep!=0)){
      if(Math.abs(curX-destX)>=Math.abs(xStep)){
        curX+=xStep;
      }else{
        curX=destX;
      }
      if(Math.abs(curY-destY)>=Math.abs(yStep)){
        curY+=yStep;
      }else{
        curY=destY;
      }
      if(xStep>0){
        if(curX>=destX){
          curX=destX;
          moveX=0;
        }
      }else{
        if(curX<=destX){
          curX=destX;
          moveX=0;
        }
      }
      if(yStep>0){
        if(curY>=destY){
          curY=destY;
          moveY=0;
        }
      }else{
        if(curY<=destY){
          curY=destY;
          moveY=0;
        }
      }
      game.cameraX=(short) curX;
      game.cameraY=(short) curY;
      tickFrame(true);
    }
    engine.endFrame();
  }
  
  /**
   * Actors without sprites, roles 50 and 51, stats[7] below 0 and stats[30] nonzero are skipped.
   * Role 0 only faces its direction. While a script is busy, bit 0 of behavour clears the actor's
   * target and queue. Otherwise stats[38] and the stats[4] cooldown gate random wandering.
   */
  public void updateEntity(Actor a,int goal,int behavour,int role) {
    if(a.sprites==null||role==50||role==51||a.stats[7]<0||a.stats[30]!=0){
      return;
    }
    switch(role){
    case 0:
      a.moveTo(a.stats[9],a.stats[11],0);
      break;
    default:
      if(game.scriptBusy){
        if(((behavour>>0)&1)!=0){
          a.stats[27]=-1;
          a.stats[28]=-1;
          a.moveQueue.removeAllElements();
          a.moveTo(a.stats[9],a.stats[11],0);
        }
        return;
      } 
      int movePriority=50;
      if(a.stats[38]>0){
        a.stats[38]--;
        if(game.randomBelow(10)>=6){
          a.moveTo(a.stats[9],a.stats[9],0);
        }else{
          if(movePriority>=a.stats[20]+1){
            //do nothing
          }else{
            idleEntity(a,movePriority,0);
          }
        }
        return;
      }
      if(a.stats[4]>=1||a.stats[30]!=0) {
        if(((behavour>>0)&3)!=0){
          a.stats[27]=-1;
          a.stats[28]=-1;
          // The cooldown is reset to 20 plus randomBelow(20).
          a.stats[4]=(byte) (game.randomBelow(20)+20);
          a.moveTo(a.stats[9],a.stats[9],0);
        }
        return;
      }
      int length=2;
      // Picks a target near the home tile: randomBelow(4)+x-2 gives x-2 up to x+1 when randomBelow
      // returns 0..n-1.
      a.stats[27]=(byte) (game.randomBelow(length*2)+a.stats[2]-length);
      a.stats[28]=(byte) (game.randomBelow(length*2)+a.stats[3]-length);
      // Targets off the grid, or on its last row or column, only restart the cooldown.
      if(a.stats[27]<0||a.stats[27]>=BattleScreen.tileGrid[0].length-1||a.stats[28]<0||a.stats[28]>=BattleScreen.tileGrid.length-1){
        a.stats[4]=(byte) (game.randomBelow(20)+20);
        a.moveTo(a.stats[9],a.stats[9],0);
        return;
      }
      a.stats[4]=(byte) (game.randomBelow(20)+20);
      idleEntity(a,a.stats[27],a.stats[28]);
      return;
    }
  }
  
  void idleEntity(Actor a, int i,int j) {
    if(a.stats[23]==4) return;
  }
  
  /**
   * Clears the wander counter, queue and target, restores stats[39] from stats[24], and sets
   * stats[29] from whether an item is carried.
   */
  void resetEntity(Actor a){
    a.stats[38] = 0;
    a.moveQueue.removeAllElements();
    a.stats[27] = -1;
    a.stats[28] = -1;
    a.stats[39] = a.stats[24];
    a.stats[40] = 0;
    if (a.carriedItem != null) a.stats[29] = 1; else a.stats[29] = 0; 
    a.moveTo(a.stats[9] % 4, a.stats[9] % 4,0);
  }
  
  /**
   * Counts consecutive calls at the same tile. The tenth resets the actor's wandering state.
   */
  void checkStuck(Actor a) {
    if (a.stats[34] == a.stats[0] && a.stats[35] == a.stats[1]) {
      ++a.stats[33];
    } else {
      a.stats[33] = 0;
    }
    if (a.stats[33] >= 10) {
      resetEntity(a);
      a.stats[40] = 0;
      a.stats[33] = 0;
    }
    a.stats[34] = a.stats[0];
    a.stats[35] = a.stats[1];
  }

  /**
   * computePath fills dest; dest[0] and dest[4] drive the move, and stats[7] becomes dest[4]+4.
   */
  void moveEntityTo(Actor a, byte x, byte y) {
    if(a.stats[23]==4) return;
    byte dest[] = new byte[5];
    short[] info=new short[2];
    game.toScreenPos(x,y,info);
    a.computePath(dest, info[0], info[1]);
    a.moveTo(dest[0], dest[4], 1);
    a.stats[7] = (byte)(dest[4]+4);
  }

  /**
   * Appends the target, then always heads for the queue's first element, so earlier queued targets
   * are reached before the new one.
   */
  void queueMove(Actor a, byte x, byte y, boolean getVector, boolean immediate) {
    game.moveQueued=true;
    a.queued=true;
    byte[] args=new byte[2];
    args[0]=x;
    args[1]=y;
    a.moveQueue.addElement(args);
    if(a.moveQueue.size()!=0){
      moveEntityTo(a,((byte[])a.moveQueue.firstElement())[0],((byte[])a.moveQueue.firstElement())[1]);
    }else{
      a.moveTo(a.stats[9],a.stats[9],0);
    }
  }
  
  /**
   * Kinds 8 and 9 are accepted without counting. Other non-item kinds take one slot per positive
   * change. For item kinds 4-7, a positive change into an empty slot takes a slot, while
   * overflowing maxPerSlot shows a message and returns true with no change. A decrease that
   * empties the slot frees it. forBranch true updates usedSlots; forBranch false only checks room,
   * clamping usedSlots and returning false when usedSlots+capacity exceeds maxSlots (20+1 over
   * 20).
   */
  boolean adjustStat(int source,int kind,int action,boolean forBranch){
    if(kind==8||kind==9) return true;
    int capacity=0;
    if(kind!=4&&kind!=5&&kind!=6&&kind!=7){
      if(action>0){
        capacity=1;
        if(forBranch) game.battleData.usedSlots++;
      }else{
        if(forBranch) game.battleData.usedSlots--;
      }
    }else{
      if(action>0){
        if(game.battleData.itemSlots[source][2]<=0){
          capacity=1;
          if(forBranch) game.battleData.usedSlots++;
        }else{
          if(game.battleData.itemSlots[source][2]+action>game.battleData.maxPerSlot){
            String[] name={""};
            game.engine.readTable(game.engine.textTable,game.battleData.itemSlots[source][0], 0, 0, name, false);
            DialogBox.getInstance(game).showMessage(""+game.prefix+1+name[0]+game.suffix+game.strings[122],null,2);
            return true;
          }
        }
      }else{
        if(action<0){
          if(game.battleData.itemSlots[source][2]+action<=0){
            if(forBranch) game.battleData.usedSlots--;
          }
        }
      }
    }
    if(!forBranch){
      if(game.battleData.usedSlots+capacity>game.battleData.maxSlots){
        game.battleData.usedSlots = game.battleData.maxSlots;
        return false;
      }
    }
    return true;
  }
  
  /**
   * Target 1 means the player, larger targets the first sprited actor with that stats[13] id, and
   * target 0 no actor. Group 0 moves the player to tile (p1,p2) or sets another actor's state.
   * Group 1 spawns a new actor from a row-1 tile. Group 2 positions an actor, with (0,0) meaning
   * the screen centre. Group 3 resets an actor and re-sorts the scene.
   */
  void applyEffect(int target,int group, byte p1, byte p2){
    Actor a=null;
    if(target>1){
      for(int i=0;i<game.actors.size();++i){
        if(((Actor) game.actors.elementAt(i)).sprites!=null){
          if(((Actor) game.actors.elementAt(i)).stats[13]==target){
            a=(Actor) game.actors.elementAt(i);
            break;
          }
        }
      }
    }else{
      if(target==1) a=game.battleData;
    }
    switch(group){
    case 0:
      if(target==1){
        game.battleData.stats[0]=p1;
        game.battleData.stats[1]=p2;
        game.toScreenPos(p1,p2,game.battleData.positions);
      }else{
        if(a.stats.length>15){
          a.stats[30]=p1;
          if(p2==0){
            a.stats[22]=2;
            a.stats[31]=1;
          }else{
            a.stats[22]=p2;
          }
        }
      }
      break;
    case 1:
      Actor test = new Actor(game);
      short[][] tileImage=null;
      int orientation=0;
      short tileNm = game.tileIndices[1][target];
      orientation=engine.tileFlags[tileNm];
      tileImage = engine.tileSprites[tileNm];
      // Tiles with sprites and a type other than 50 or 51 become type-1 actors; the rest become
      // type 2. p1 becomes both the slot key and the id.
      if(tileImage!=null&&((orientation>>4)&63)!=50&&((orientation>>4)&63)!=51){
        test.setType(1);
      }else{
        test.setType(2);
      }
      test.init(0, 0, tileImage, orientation, 0,tileNm);
      test.moveTo(p2, 0, 0);
      game.actors.addElement(test);
      test.stats[8]=p1;
      test.stats[13]=p1;
      break;
    case 2:
      if (p1 == 0 && p2 == 0) {
        a.positions[0] = (short) (GameCanvas.screenWidth / 2 - game.viewOffsets[6]);
        a.positions[1] = (short) (GameCanvas.screenHeight / 2 - game.
                                 viewOffsets[7]);
        short[] coord = new short[2];
        game.screenToIso(a.positions[0], a.positions[1], coord,true);
        a.stats[0] = a.stats[2] = (byte) coord[0];
        a.stats[1] = a.stats[3] = (byte) coord[1];
      } else {
        a.stats[2] = a.stats[0] = p1;
        a.stats[3] = a.stats[1] = p2;
        game.toScreenPos(p1, p2, a.positions);
      }
      break;
    case 3:
      a.setState(0, 0, 0, false);
      a.moveTo(0, 0, 0);
      a.slot=p1;
      game.readyUnits.removeAllElements();
      game.addToSortedList(game.battleData);
      game.resetUnitPositions();
      game.dirtyFlags=0x7f;
      engine.endFrame();
      break;
    default:
      break;
    }
  }
  
  /**
   * Actor id 1 means the player and larger ids the first sprited actor with that stats[13]. Type 0
   * queues a move, type 1 blocks until every queue is empty, type 2 blocks until the actor's
   * blocked flag clears, and the other types set shake, scrolling or lighting.
   */
  void runAction(int sprite,int type,byte frame,byte flag){
    Actor a=null;
    if(sprite>1){
      for(int i=0;i<game.actors.size();++i){
        if(((Actor) game.actors.elementAt(i)).sprites!=null){
          if(((Actor) game.actors.elementAt(i)).stats[13]==sprite){
            a=(Actor) game.actors.elementAt(i);
            break;
          }
        }
      }
    }else if(sprite==1){
      a=game.battleData;
    }
    switch(type){
    case 0:
      game.scriptBusy=true;
      engine.processTurn();
      game.scriptRunner.queueMove(a,frame,flag,true,false);
      break;
    case 1:
      game.scriptBusy=true;
      engine.processTurn();
      game.inScript=true;
      if(sprite>1){ 
        // For a non-player actor menuOpen is set, so tickFrame(false) stops following the player
        // during the wait.
        game.menuOpen=true;
        if(a!=null) a.waiting=true;
      }
      // step frames until no actor has queued moves left
      boolean wait=true;
      while(wait){
        ++game.counters[0];
        boolean flags=false;
        for(int i=0;i<game.actors.size();++i){
          Actor a2=(Actor) game.actors.elementAt(i);
          if(a2.sprites!=null){
            if(a2.moveQueue.size()!=0){
              flags=true;
              break;
            }
          }
        }
        if(game.battleData.moveQueue.size()!=0) flags=true;
        if(!flags){
          for(int i=0;i<game.actors.size();++i){
            Actor a2=(Actor) game.actors.elementAt(i);
            if(a2.sprites!=null){
              a2.waiting=false;
            }
          }
          game.battleData.waiting=false;
          game.dirtyFlags|=2;
          engine.delay(50);
          engine.endFrame();
          game.menuOpen=false;
          game.inScript=false;
          game.scriptBusy=false;
          return;
        } 
        game.scriptRunner.tickFrame(false);
      }
      break;
    case 2:
      if(a!=null){
        byte originalX=a.stats[9];
        byte originalY=a.stats[10];
        game.scriptBusy=true;
        a.blocked=true;
        a.moveTo(frame,frame,flag);
        if(game.battleData.moveQueue.size()==0) game.battleData.moveTo(game.battleData.stats[9],game.battleData.stats[11],0);
        // Waits until other code clears blocked, then restores the saved direction.
        while(a.blocked){
          game.scriptRunner.tickFrame(true);
        }
        game.scriptBusy=false;
        a.blocked=false;
        a.moveTo(originalX,originalX,originalY);            
      }
      break;
    case 3:
      if(sprite==0){
        game.mapRenderer.shakeSustained=false;
        game.mapRenderer.shakeFlags=0;
        game.mapRenderer.shakeX=game.mapRenderer.shakeY=0;
      }else{
        game.mapRenderer.shakeSustained=true;
        game.mapRenderer.shakeFlags=3;
      }           
      break;
    case 4:
      if(a!=null){
        a.moveTo(frame,frame,flag);
        a.blocked=false;
      }   
      break;
    case 5:
      game.mapRenderer.shakeTimer=frame;
      game.mapRenderer.shakeFlags=flag;
      break;    
    case 6:
      if(flag==1){
        game.mapRenderer.scrolling=true;
      }else{
        game.mapRenderer.scrolling=false;
      }
      break;
    case 7:
      // Script values are one-based, so 1 reaches setLighting as 0.
      engine.setLighting(frame-1,flag-1);
      break;
    default:
      break;
    }
  }
}
