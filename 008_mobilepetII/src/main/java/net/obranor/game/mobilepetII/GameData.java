/*
 * Holds the game's fixed data as public static fields with no methods: an 8 by 8 terrain grid, ten
 * zone grid slots that start out null, the Chinese story, dialogue, menu, help and credits text,
 * two timing constants and several small numeric tables. Nothing here is computed or initialised
 * in steps, so no call order applies. Code that reads the zone grids has to check for null first.
 */
package net.obranor.game.mobilepetII;

/**
 * Every member is static, so the data is read through the class name and no instance is needed.
 */
public class GameData {
							  /**
							   * Eight rows of eight bytes, indexed as terrainGrid[row][column].
							   * This field is not final, so both the array reference and its cells
							   * can be changed at run time.
							   */
							  public static byte[][] terrainGrid =
				   {  {1,1,1,1,1,1,1,1},
				      {1,1,1,1,1,5,1,1},
				      {3,4,1,1,4,1,1,1},
				      {1,1,5,1,1,1,1,1},
				      {1,1,1,1,1,1,1,1},
				      {1,1,1,1,1,4,4,1},
				      {1,4,1,1,1,1,1,1},
				      {1,1,1,1,1,1,1,3},
				   };

							  /**
							   * All ten zone grids stay null until something assigns them;
							   * indexing one before that throws NullPointerException.
							   */
							  public static byte[][] zoneGridA = null;
							 public static byte[][] zoneGridB = null;

							  public static byte[][] zoneGridC = null;

							 public static byte[][] zoneGridD = null;
							 public static byte[][] zoneGridE = null;
							 public static byte[][] zoneGridF = null;
							 public static byte[][] zoneGridG = null;
							 public static byte[][] zoneGridH = null;
							 public static byte[][] zoneGridI = null;
							 public static byte[][] zoneGridJ = null;

						  /**
						   * The final modifier fixes only the array reference, not its slots.
						   * Entries 1 to 3 end in a plus or minus sign with no amount after it.
						   * Entry 10 is an empty string.
						   */
						  public final static String[] eventMessages={
						  "捕捉成功", 
						  "金钱+", 
						  "金钱-", 
						  "经验+", 
						  "取得[宠物笔记]", 
						  "看来蒲公英皇变异了！", 
						  "得到[平原水晶]", 
						  "得到了水晶。", 
						  "神兽....!!!", 
						  ".", 
						  "", 
						  "我闻到人的味道，这下可以饱餐一顿了。", 
						  "得到[试练塔之星]", 
						  };



										 /**
										  * Holds fourteen entries, at indexes 0 to 13.
										  */
										 public final static String[] questHints={  
"去宠物平原找[比特]先生。",
"寻找比特先生丢失的[宠物笔记]。提示：回村打听线索。",
"在[宠物平原]抓[2]只[小皮特]。",
"找[蒲公英皇]，打听[平原之星]的事。",
"回[村]报告长老。",
"去[爪哇洞]察看第二颗水晶的情况。",
"拿着水晶去找比特先生。",
"与长老交谈。",
"去森林查看[森林之星]的情况。",
"与比特先生交谈。",
"去长老那里问问情况。",
"去村北试练塔。然后回村.",
"可能是揭开真相的时刻了。",
"去",
  
};


						  /**
						   * Entries 8 and 9 hold the same text, so searching by string cannot tell
						   * those two indexes apart.
						   */
						  public final static String[] itemNames={  
						  "暴走大嘴花", 
						  "宠物笔记", 
						  "小皮特", 
						  "宠物平原水晶", 
						  "净化水晶魔力失效", 
						  "神兽格罗特", 
						  "比特先生的学问", 
						  "希望", 
						  "森林之星", 
						  "森林之星", 
						  "最后一颗水晶", 
						  "寻找试练塔之星", 
						  "来之不易的水晶", 
						  "古"

						  };


						  						  public final static String[] dialogueLines={  
						  "请问你是比特先生吗？", 
						  "我的宠物笔记哪去了？", 
						  "长老让我和你说说关于宠物伤人的事。", 
						  "刚才你说什么呢？", 
						  "......", 
						  "我的笔记呀！", 
						  "还是我帮你找吧。", 
						  "那就麻烦你了。", 
						  "笔记哪里啊?", 
						  "谢谢你了。你找我什么事？", 
						  "宠物村发生了袭击人的事件，长老让我问问你这是怎么回事。", 
						  "原来这样，那么袭击人的宠物呢？", 
						  "已经跑掉了。", 
						  "你去抓2只小皮特来，我才好研究宠物身上到底出了什么变化。", 
						  "去抓小皮特。", 
						  "小皮特最行为古怪，好不容易才抓到2只。", 
						  "让我看看。", 
						  "。。。", 
						  "??", 
						  "!!", 
						  "小皮特变成了邪恶的生物。有些宠物会在失去净化水晶的情况下变成魔兽。", 
						  "什么是魔兽？净化水晶又是什么？", 
						  "说来话长，你去宠物平原找蒲公英皇，向她借平原之星，这颗水晶就是宠物平原的净化水晶。", 
						  "蒲公英皇应该就在宠物平原2的某处。", 
						  "蒲公英皇也被感染了。", 
						  "什么？水晶你拿到了吗？快让我看看。", 
						  "拿到了，不过。。。。。", 
						  "水晶变黑了，有某种邪恶力量侵入宠物岛，并让净化水晶的魔力失效。你回村把这事报告给长老。", 
						  "快去报告长老!", 
						  "比特先生，神兽格罗特也变异了。", 
						  "这股邪恶势力已经感染了岛屿上所有的净化水晶，你让长老批准你进入宠物森林，那里也有一颗水晶。", 
						  "快去找长老吧.", 
						  "特雷斯被大嘴花咬死了，而净化水晶也已经完全被感染。", 
						  "把水晶给我。", 
						  "1小时以后...", 
						  "原来水晶是可以拼合在一起的。这样就形成一个大的水晶，可惜还差一颗，应该就是试炼塔那颗。", 
						  "水晶在太阳映射出钥匙的形状。", 
						  "是一种开启某种仪式的钥匙。卡林，你让长老允许你进入试练塔，寻找最后的净化水晶。",
						  "试炼塔的宠物都很邪恶。净化水晶在塔顶。",                            

						  };



										 /**
										  * Index 13 is an empty string, so printing that line
										  * shows nothing.
										  */
										 public final static String[] npcDialogue={  
						  "彼特是岛上的宠物学家。", 
						  "长老，找到彼特先生了。", 
						  "恩，去问问比特先生有什么建议。", 
						  "长老，比特先生说一股邪恶的力量正在侵入宠物岛，净化水晶魔力失效就是证据，现在该怎么办才好呢？", 
						  "他还说了些什么？", 
						  "他说让我继续调查净化水晶的事。", 
						  "恩，我批准你进入爪哇洞进行调查，你取得水晶了以后回来见我。", 
						  "记住，水晶被神兽看护着。", 
						  "长老，连格罗特也变异了，看来爪哇洞的净化水晶也被感染了。", 
						  "你马上带着净化水晶去找比特先生。", 
						  "比特的房子就在村北。", 
						  "你现在赶快去宠物森林，我与彼特先生商量解决办法。", 
						  "如果拿到了森林之星 去比特先生那。", 
						  "", 
						  "试炼塔开放了。试炼塔需要特定的[行路方式]才能够进入，如果你不知道，也许宠物森林里有人可以帮你。", 
						  "小卡 一切就拜托你了。", 
						  "终于收集到了最后一块水晶。", 
						  "比特先生去了宠物宫殿，他在留言板上留了话给你，让你去看看。", 
						  "赶紧去看看吧。", 
						  };                                                                             


								 public final static String[] hunterDialogue={  
						  "我是宠物猎人。", 
						  "这里很危险，许多宠物都开始攻击人了。你还是离开吧。", 
						  "我可不怕，不过前面的树林里有只龙正被一群大嘴花攻击。", 
						  "啊，那一定是变异以后的大嘴花在攻击神兽，我得快去才行。", 
						  "请问你去过试练塔吗?", 
						  "去过，我在里面捡到一个乐谱。", 
						  "一定是以前进入的人留下的。", 
						  "记录着饶口的调子：duo rai mi duo rai mi fa suo 是12312345吧", 
						  "...", 
						  "...", 
						  "...", 
						  };



								 /**
								  * Entries 2, 4 and 5 are the same "...." filler, so a caller
								  * cannot tell them apart by text.
								  */
								 public final static String[] bookTexts={ 
						  "我在平原1散步的时候看到一本书。", 
						  "难道是彼特先生的笔记？", 
						  "....",     
						  "比特先生喜欢研究宠物。", 
						  "....",     
						  "....",     
						  };


						

								 /**
								  * Entry 0 is one long string with no line breaks; it only fits on
								  * screen if it is wrapped when drawn.
								  */
								 public final static String[] noteTexts={ 
						  "卡林，我找到水晶的秘密了，水晶有5颗，四颗用来组合成一把钥匙，这把钥匙的作用是打开试练塔一楼的某堵墙后面的古代遗迹。现在你把四颗水晶组成的钥匙带上去试练塔，找到那堵墙，去古代遗迹调查整个事件的真相。",  
						  "我出去了，有事给我留言。",
						  "无消息。",
						  "我是留言板茶茶。",		
						  };	

						 static public final String[] creatureFacts ={ 

						"有的宠物具有特殊的魔法。", 
						"宠物平时都很温顺的。",  

						  };



public final static String[] ambientTexts = {
						"...", 
						"宠物有很多种。", 
						};


/**
 * The first two entries end in a colon and the third is empty.
 */
public final static String[] moneyMessages={   
		 "获得金钱:", 
		   "获得了:", 
		   "", 
						  };                    
						  

						  						
						  /**
						   * Each inner array is one page, and the four pages hold 5, 5, 6 and 5
						   * strings, padded with empty strings. Loops must use each row's own
						   * length, not a shared width.
						   */
						  public final static String[][] creditsText={   
						 { "发行：", 
							"示例游戏发行",    
 "公司", 
 "客服邮箱：", 
 "support@mail.example",  },
							 { "客服电话：", 
 "01000000000", 
 "", 
 "", 
 ""  
						  } ,
							 { "ExampleGame(成都)倾情奉献", 
  "ExampleGame(中国)是来自中",
  "国，美国，日本三方的",
  "游戏制作人共同发起，",
  "致力于国际化，高品质", 
  
						  "" ,
						  },
							{ "移动游戏的开发和发行。",
 "",
 "",
 "",    
 ""  
						},


						  						  

						  };


/**
 * Four pages, each with a space-padded heading, body lines broken by hand to a narrow width, and
 * trailing empty strings. The pages hold 6, 6, 6 and 7 lines.
 */
public final static String[][] helpText = {
			{"         --游戏描述--",                           
"宠物岛出现宠物袭击人",
"的事件，卡林在宠物学",
"家的帮助下，逐渐解开",
"了宠物暴走的秘密。", 
"",                               
			},

			{"         --游戏规则--",                           
"游戏分为五个版面，主",
"角要与不同的人交谈展",
"开剧情，通过任务的完",
"成逐渐了解整个故事。", 
"",                               
			},

			{"         --操作说明--",                           
"方向键上下左右对应数",
"字键2,8,4,6. ",
"数字键5:确定 ",
"右软键:暂停菜单 ",
"",}, 

			{"         --客服信息-- ",               
"   客服电话：",
"   01000000000", 
"   客服信箱：",
"   support@mail.example",         
"",
"",
			} ,
		};                     
 
						  
/**
 * The two-character labels have a space inside them. The five entries are laid out in the order
 * they appear here.
 */
public final static String[] menuOptions = {

						  "开始游戏", 
																			 "继续游戏", 
"帮 助", 
"关 于", 
"退出游戏",			
                 };                   


/**
 * The literals are joined at compile time, so this is one constant string.
 */
public final static String introStory =                                                   
"..!神兽受伤了," +
"卡林和神兽交谈后取得了森林水晶," +
"回到了宠物村."; 

public final static String lostStory =
            		" 卡林终于找到了那堵墙。此时一个神秘人出现了。他身后竟然跟着克雷斯特，他向卡林发起了攻击，因为实力悬殊太大，神秘人使用魔法把卡林击晕了。很久以后，卡林醒来，发现自己在黑暗中：这里是哪里？身上的宠物呢？";

public final static String ambushStory =
        "宠物岛发生了大嘴花袭击人的事件，卡林及时赶到击退了大嘴花。当询问长老此事时，长老在困惑的同时决定让卡林去宠物平原寻找宠物学家比特先生。";

/**
 * Both hints name key 5, which matches the confirm key in the help text's controls page.
 */
public final static String attackHint ="按5键 使用魔法攻击对方";
public final static String switchHint ="按5键切换战斗菜单";

public final static String catchFailedText = "捕捉失败";

/**
 * Both constants are long literals, and frameDelay is fifteen times tickInterval, 150 against 10.
 */
public final static long frameDelay=150L;
public final static long tickInterval = 10L;



/**
 * Has 34 entries, the same count as positionX and positionY. Entries 4 and 5 are 0 here and are
 * also 0 in both position arrays. The value 100 at index 31 is the only entry above 14.
 */
public final static byte[] spawnTable = {
						11,
						5 , 
						2 , 
						8 , 
						0 , 
						0 , 
						1 , 
						4 , 
						3 , 
						2 , 
						4 , 
						2 , 
						3 , 
						1 , 
						6 , 
						5 , 
						7 , 
						6 , 
						1 , 
						9 , 
						8 , 
						10, 
						9 , 
						1 , 
						12, 
						11, 
						13, 
						12, 
						11, 
						14, 
						13, 
						100,
						11, 
						11, 
						};


/**
 * Six entries, each 0 or 1.
 */
public static  final byte flagBits[]={1,1,0,0,1,1};                                                                             


static public final byte patternBytes[]={1,2,3,1,2,3,4};

/**
 * Five pairs of bytes, the same count as areaNames has entries.
 */
public static final byte areaCodeBytes[][] = {{37,57},{37,81},{64,57},{9,57},{37,31}};

///各个地图地区的名字表
public static final String[] areaNames = {
			//0: 
			"宠物村", 
			//1: 
			"平原", 
			//2: 
			"爪哇洞", 
			//3: 
			"森林", 
			//4: 
			"试练塔", 
};

	
/**
 * The prices are stored as strings, so arithmetic needs Integer.parseInt first, for example "1500"
 * parsed to 1500.
 */
public static final  String[] priceTiers= {
				"100", 
				"1500", 
				"2000", 
				};     

/**
 * Has 34 entries, matching positionY one for one. positionY's index 10 holds 256, its largest
 * value.
 */
public static final int[] positionX={95, 30, 96, 180, 0, 0, 80, 40, 85, 80, 35, 176, 176, 176, 30, 176, 110, 115, 30, 180, 30, 180, 30, 115, 80, 80, 80, 95, 80, 95, 80, 80, 80, 80,};
public static final int[] positionY={135, 90, 35, 80, 0, 0, 185, 40, 40, 185, 256, 80, 60, 96, 96, 96, 20, 176, 96, 96, 100, 96, 100, 32, 135, 32, 135, 32, 32, 135, 32, 135, 32, 32,};

/**
 * A shared int constant equal to 200.
 */
public static final int maxLength = 200;
/**
 * Four bytes, all zero.
 */
public static final byte[] paddingBytes = {0,0,0,0};

/**
 * Frame sequences: the one-column sheets stand on frame 0, the player's two-column sheet walks 0, 1.
 */
public static final byte[] requiredStates = {0};
public static final byte[] playerStates = {0,1};

}
