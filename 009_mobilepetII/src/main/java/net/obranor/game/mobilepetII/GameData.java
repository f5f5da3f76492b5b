/*
 * Holds the game's fixed content as public static fields: Chinese text for the credits, help
 * pages, menu, story, dialog and item screens, plus numeric tables. No logic runs here beyond the
 * array initialisers. A final field only fixes the array reference, so a caller that writes to an
 * element changes it for every other reader.
 */
package net.obranor.game.mobilepetII;

public final class GameData {

   /**
    * Two pages of exactly nine strings each, with empty strings as padding lines.
    */
   public static final String[][] creditsText = new String[][]{{"", "发行：", "某某游戏发行", "工作室", "客服邮箱：", "service@mail.example", "客服电话", "01000000000", ""}, 
                                                        {"", "DemoGame倾情奉献", "DemoGame是来自中", "国，美国，日本三方的", "游戏制作人共同发起，", "致力于国际化，高品质", "移动游戏的开发和发行。", "", ""}
  };

   /**
    * Four pages. Element 0 of each page is an indented heading and the rest are body lines, 7 or 8
    * per page, padded with empty strings.
    */
   public static final String[][] helpTexts = new String[][]{{"      --游戏描述--", 
                                                       "宠物岛出现宠物袭击人", "的事件，主角卡林在宠", "物学家比特的帮助下，", "逐渐的解开了宠物暴走", "的秘密，原来这一切都", "与古代遗迹的神秘力量", "有关。"}, 
                                                      {"      --游戏规则--", 
                                                       "游戏分为五个版面，主", "角要与不同的人交谈展", "开剧情，通过任务的完", "成逐渐了解整个故事。", "当主角顺利完成所有任", "任务后，游戏结束。", ""}, 
                                                      {"      --操作说明--", 
                                                       "方向键上下左右对应数", "字键2,8,4,6", "数字键5:确定 ", "右软键:暂停菜单 ", "", "", ""}, 
                                                      {"      --客服信息-- ", 
                                                       "", "客服电话：", "01000000000", "", "客服信箱：", "service@mail.example", "", ""}};


   /**
    * Five labels, so a cursor into this array runs from 0 to 4.
    */
   public static final String[] menuItems = new String[]{"开始游戏", "继续游戏", "帮 助", "关 于", "退出游戏"};

   public static final String storyIntro = " 卡林终于找到了那堵墙，开启了秘道。此时一个身穿黑披风的神秘人出现了。他身后跟竟然跟着水晶龙克雷斯特，他召唤他的神兽向卡林发起了攻击，因为实力悬殊太大，卡林以及自己的宠物败下阵来。神秘人使用魔法把主角击晕了。等了很久以后，卡林醒来，却发现自己在黑暗中：这里是哪里？主角为什么会在这里？身上的宠物呢？难道卡林已经死了吗？ ";


   public static final String introText = "宠物岛是一座漂浮在空中的绿色小岛,一个与世隔绝的世外桃源，岛上生活着各种各样的可爱宠物，自从上次举办宠物大赛以来，已经过去一年的时间，我们的冠军卡林也成长成为一位合格的宠物训练师。然而，这祥和的气氛却在一场宠物袭击人的事件中被打破了......";

   /**
    * This is the only array field here that is not final, so the reference itself can be replaced
    * at run time. It holds 13 lines.
    */
   public static String[] dialogLines = new String[]{"怎么宠物会袭击人类呢？不管了，先救人再说!", "救命呀！救命呀!!", "大嘴花逃走了。找长老问问！", "长老，为什么温顺的大嘴花会袭击人类呢？", "这也是我奇怪的地方，大嘴花是宠物岛上最温顺的宠物， 而现在竟然袭击村民,卡林,你可以去问问住在宠物岛某处的彼特先生,他可是岛上的宠物学家.", "你还要吧，特雷斯？", "我快不行了，你一定是为了净化水晶而来的吧。", "是的，净化水晶的魔力在消失，宠物岛上的宠物都开始变异了。", "大嘴花原本是很残忍的魔兽食人花，因为净化水晶的作用，变成现在可爱的宠物，可是情况正变的越来越糟。", "为什么神兽特雷斯你没有变异呢？", "因为只有受到过净化水晶净化心灵的魔兽才会在水晶失去魔力的时候变回原形，我并不是魔兽，所以不会变异。古代的一场神兽与魔兽之间的战争，以魔兽的完败告终，为了净化魔兽的心灵，先知们把魔力耗净，注入到水晶中，用来净化魔兽。", "原来如此。", "我快不行了，我把我的能力转化到你身上的宠物身上，让你的宠物变的更强大。"};


   public static final String attackHint = "按5键 使用魔法攻击对方";

   public static final String menuSwitchHint = "按5键切换战斗菜单";

   public static final String catchFailedText = "捕捉失败";


   public static final int maxCount = 200;

   /**
    * Nine names, while actionCodes below has twelve entries, so the two cannot be indexed
    * one-to-one across their full length.
    */
   public static final String[] actionNames = new String[]{"move", "wait", "talk", "hit", "think", "feel", "fight", "stop", "OK"};


   public static final byte[] actionCodes = new byte[]{(byte)1, (byte)1, (byte)1, (byte)0, (byte)0, (byte)0, (byte)2, (byte)2, (byte)2, (byte)0, (byte)0, (byte)0};


   public static final byte[] flagBytes = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0};


   public static final byte[] stateBytes = new byte[]{(byte)0, (byte)0, (byte)1, (byte)1, (byte)3, (byte)3, (byte)4, (byte)4};

   public static final int tenValue = 10;

   public static final long timeLimitMs = 150L;
   public static final long tickIntervalMs = 10L;


  public static final int[] offsetValues = new int[]{-82, -32, 0};

  /**
   * Forty-eight entries, the same length as xPositions and yPositions. All three hold zero at
   * indices 4, 5 and 20 to 25.
   */
  public static final byte[] stageData = new byte[]{(byte)14, (byte)5, (byte)2, (byte)9, (byte)0, (byte)0, (byte)1, (byte)4, (byte)3, (byte)2, (byte)4, (byte)2, (byte)3, (byte)1, (byte)6, (byte)5, (byte)7, (byte)8, (byte)6, (byte)6, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)1, (byte)10, (byte)11, (byte)12, (byte)9, (byte)11, (byte)10, (byte)9, (byte)13, (byte)10, (byte)12, (byte)15, (byte)14, (byte)16, (byte)15, (byte)14, (byte)17, (byte)100, (byte)14, (byte)16, (byte)14, (byte)1};

  /**
   * In both this array and yPositions, indices 4, 5, 20 to 25 and 43 are zero. At index 43,
   * stageData holds 100 instead.
   */
  public static final int[] xPositions = new int[]{90, 35, 277, 432, 0, 0, 258, 26, 241, 264, 26, 450, 430, 451, 35, 448, 160, 35, 128, 448, 0, 0, 0, 0, 0, 0, 30, 423, 704, 288, 40, 209, 209, 224, 448, 208, 48, 48, 16, 48, 288, 16, 300, 0, 16, 300, 16, 315};
  public static final int[] yPositions = new int[]{295, 224, 26, 112, 0, 0, 458, 82, 26, 358, 512, 164, 215, 220, 112, 112, 40, 128, 350, 128, 0, 0, 0, 0, 0, 0, 112, 80, 40, 352, 80, 40, 352, 352, 112, 40, 144, 90, 112, 90, 90, 112, 90, 0, 112, 90, 112, 30};


  /**
   * Eleven entries, the same count as petNames.
   */
  public static final int[] delayValues = new int[]{100, 200, 200, 200, 200, 200, 200, 200, 200, 300, 200};

   /**
    * Seven entries, the same length as statNames.
    */
   public static final byte[] levelBytes = new byte[]{(byte)1, (byte)2, (byte)3, (byte)1, (byte)2, (byte)3, (byte)4};
   /**
    * Five pairs, as many as mapNames has entries.
    */
   public static final byte[][] rangeBytes = new byte[][]{{(byte)39, (byte)74}, {(byte)42, (byte)114}, {(byte)93, (byte)93}, {(byte)0, (byte)42}, {(byte)40, (byte)33}};


   public static final String[] mapNames = new String[]{"宠物村", "宠物平原", "爪哇洞", "宠物森林", "试练塔"};

   public static final String currentPosLabel = "当前位置:";

   public static final String[] statLabels = new String[]{"名称:", "等级:", "攻击:", "防御:", "生命:", "价格:"};

   public static final String[] statNames = new String[]{"血瓶", "攻击", "防御", "--", "战斗加血", "+3", "+3"};

   public static final String controlHint = "5键选择                     3键退出";

   public static final String[] priceStrings = new String[]{"100", "3500", "2000"};

   public static final String[] petNames = new String[]{"小皮特", "蒲公英", "粘土怪", "螃蟹", "老乌龟", "绿球", "木乃伊", "宝龙", "洋葱头", "大嘴花", "绿龙老妖"};

   /**
    * Twelve x values that pair by index with slotY. The first six alternate 13 and 101 and the
    * last six alternate 44 and 133. slotY walks rows 154, 171 and 188 in both halves.
    */
   public static final int[] slotX = new int[]{13, 101, 13, 101, 13, 101, 44, 133, 44, 133, 44, 133};
   public static final int[] slotY = new int[]{154, 154, 171, 171, 188, 188, 154, 154, 171, 171, 188, 188};

}
