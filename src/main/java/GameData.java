/*
 * Holds the game's fixed data as static tables (tile and item-kind codes, monster rows, an
 * experience curve, a 58-row item table with matching name and effect strings, dialog and menu
 * text) and a few static helpers. nextPositiveInt draws from one shared Random. getLine picks one
 * line out of multi-line text such as a DIALOG_TEXTS entry. loadPackage pulls named byte blobs out
 * of a packed resource. syncRecord saves or loads one byte array as record 1 of a MIDP
 * RecordStore, and loadByteRecord wraps it for a single byte. The helpers share no state except
 * the Random and need no call order.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * The class is final and its helpers are static, yet HINT_DIALOGS and STORY_EVENTS are per-object,
 * so code must create an instance to read those two tables.
 */
public final class GameData {
	public static final byte TILE_WALL = 8;
	public static final byte TILE_FLOOR = 4;
	public static final byte TILE_DOOR = 7;
	public static final byte TILE_KEY = 3;
	public static final byte TILE_TRAP = 5;
	public static final byte TILE_START = 2;
	public static final byte TILE_EXIT = 6;
	public static final byte TILE_EMPTY = 0;
	public static final byte TILE_PATH = 1;
	/**
	 * Eight rows of seven bytes, the same count as MONSTER_NAMES; the second column is 5 in every
	 * row.
	 */
	public static final byte[][] MONSTER_STATS = new byte[][]{{15, 5, 10, 3, 5, 1, 0}, {25, 5, 12, 2, 8, 1, 0}, {40, 5, 16, 3, 10, 2, 2}, {20, 5, 13, 2, 6, 2, 1}, {25, 5, 15, 3, 8, 2, 1}, {40, 5, 15, 3, 13, 3, 3}, {50, 5, 14, 2, 16, 4, 3}, {35, 5, 13, 2, 12, 2, 2}};
	/**
	 * Thirty-one ascending totals starting at 0. After the first two steps each gap grows by 10
	 * (50, 50, 60, 70 … 330), ending at 5560.
	 */
	public static final int[] EXP_TABLE = new int[]{0, 50, 100, 160, 230, 310, 400, 500, 610, 730, 860, 1000, 1150, 1310, 1480, 1660, 1850, 2050, 2260, 2480, 2710, 2950, 3200, 3460, 3730, 4010, 4300, 4600, 4910, 5230, 5560};
	/**
	 * Every value here, from 0 to 53, is a valid index into the 58-entry SHOP_TABLE, ITEM_NAMES
	 * and ITEM_EFFECTS.
	 */
	public static final byte[] SHOP_ITEMS = new byte[]{0, 1, 2, 3, 5, 19, 51, 53};
	public static final byte ITEM_KIND_ONE = 1;
	public static final byte ITEM_KIND_ZERO = 0;
	/**
	 * Six rows of six bytes, the same count as MAP_AREA_NAMES.
	 */
	public static final byte[][] LEVEL_TABLE = new byte[][]{{1, 4, 1, 4, 13, 2}, {2, 5, 5, 9, 11, 1}, {4, 8, 10, 15, 13, 3}, {7, 10, 16, 22, 13, 3}, {11, 15, 23, 29, 12, 2}, {15, 20, 30, 40, 12, 1}};
	public static final byte ITEM_KIND_FOUR = 4;
	public static final byte ITEM_KIND_FIVE = 5;
	public static final byte ITEM_KIND_TWO = 2;
	public static final byte ITEM_KIND_THREE = 3;
	public static final String[] MAP_AREA_NAMES = new String[]{"仓库", "村庄", "公爵城堡", "魔法城堡", "盗贼洞窟", "试炼窟"};
	/**
	 * All five TUNE arrays begin with the same six bytes; nothing in this class reads them.
	 */
	public static final byte[] TUNE_MENU = new byte[]{2, 74, 58, 64, 4, 0, 11, 28, 98, -124, 32, -126, -48, 0};
	public static final byte[] TUNE_PICKUP = new byte[]{2, 74, 58, 64, 4, 0, 41, 28, -78, 52, 51, 66, -76, 35, 67, 52, 43, 66, 52, 81, -102, 21, -95, 26, 36, -51, 10, -48, -115, 16, 102, -123, 104, 0};
	public static final byte[] TUNE_DEATH = new byte[]{2, 74, 58, 64, 4, 0, 21, 30, 69, 5, 80, 113, 8, 48, -123, 17, 66, 72, -96, 0};
	public static final byte[] TUNE_ATTACK = new byte[]{2, 74, 58, 64, 4, 0, 9, 28, 106, -124, 24, 90, -128, 0};
	public static final byte[] TUNE_GATE = new byte[]{2, 74, 58, 64, 4, 0, 53, 28, 114, -123, 40, -78, -44, 73, -54, 23, -95, 58, 22, -94, -118, -47, 38, 40, 110, -118, 57, 67, -108, 73, -54, 22, -95, 8, 23, -95, -104, -96, -29, 0, 0};
	public static final byte[][] TOWNSFOLK = new byte[][]{{10, 4, 1, 26, 5}, {13, 4, 1, 16, 0}, {4, 9, 4, 18, 3}, {21, 10, 0, 17, 2}, {18, 13, 3, 24, 1}, {3, 14, 2, 22, 0}, {7, 13, 2, 30, 0}, {20, 14, 2, 31, 0}};
	/**
	 * Two groups of five four-byte rows, shaped like SKILL_MENU_NAMES (two lists of five names),
	 * so a [group][slot] index valid for one is valid for the other.
	 */
	public static final byte[][][] SKILL_TABLE = new byte[][][]{{{3, 0, 1, 6}, {4, 20, 4, 6}, {3, 5, 7, 7}, {3, 0, 11, 8}, {5, 30, 13, 7}}, {{3, 0, 1, 6}, {1, 25, 4, 6}, {2, 0, 7, 7}, {2, 0, 11, 7}, {3, 5, 13, 7}}};
	public static final String[][] SKILL_MENU_NAMES = new String[][]{{"治疗", "双倍防御", "击昏", "旋风斩", "双倍攻击"}, {"治疗", "魔法盾", "冰魔法", "火魔法", "催眠"}};
	public static final byte CLASS_WARRIOR = 1;
	public static final byte CLASS_NONE = 0;
	public static final String[] MONSTER_NAMES = new String[]{"野狼", "泥巴怪", "骷髅", "武士", "盗贼", "邪恶军团", "巫师", "异教徒"};
	/**
	 * Thirty-seven entries, each a run of lines ending in a newline, which is the form getLine
	 * reads; getLine(DIALOG_TEXTS[24], 0) returns the single shop greeting line.
	 */
	public static final String[] DIALOG_TEXTS = new String[]{"在一个遥远的地方，有一座城堡。脾气暴躁的女伯爵阿卡拉居住在这里。在一场战斗中，阿卡拉的丈夫和孩子都被她的对头约克公爵杀死了。阿卡拉决定要为自己的亲人报仇。\n阿卡拉：气死我了，这群畜生，我要报仇。\n侍卫：大人息怒，后边的仓库不知道被什么人施放了魔法，变成了奇怪的迷宫，还有许多可怕的怪物。\n", "？？？：你终于来了。\n阿卡拉：你是谁？\n？？？：我是墨菲，一位伟大的先知，在这里等了你好久了。\n阿卡拉：如果你是先知？那么你应该知道我到这里来做什么？\n墨菲：哈哈哈，我当然知道了。你是来这里寻找变异的原因。我可以把你送回去，你愿意接受帮助吗？如果你不想接受帮助，也可以直接入口处走回去。\n", "侍卫：大人，不好了！城堡外边的村子也变成了奇怪的迷宫，而且还出现了好多可怕的怪物。\n阿卡拉：这一定是约克干的\n", "墨菲：阿卡拉，又见面了。\n阿卡拉：怎么又是你。\n墨菲：不要害怕，我只是想来帮助你。\n你愿意接受帮助吗？\n", "侍卫：据说这些可怕的迷宫和怪物都是魔鬼搞出来的。\n阿卡拉：对我来说，约克就是最可恨的魔鬼。我现在要去为我死去的亲人报仇。\n", "墨菲：可怜的孩子，约克听说你来报仇，他现在已经逃走了。\n阿卡拉：真可恶，他去了哪里？\n墨菲：据我所知，约克一共有两座城堡。\n", "侍卫：大人，您找到约克了吗？\n阿卡拉：还没有，他不在那座城堡里。\n侍卫：约克还有一座城堡叫做“魔法的城堡”。不过那座城堡被他施了魔法，很危险。\n", "侍卫：据说试炼窟中隐藏着惊人的秘密！但是只有魔法师和战士才能进去。\n", "墨菲：阿卡拉，我不得不告诉你一个不幸的消息，你的仇人约克，已经去了“盗贼的山洞”了。我可以帮助你直接传送到那里，要不要帮忙？\n", "侍卫：盗贼洞窟里边全是一群不法之徒，那里更危险。让城堡里的铁匠打造一下装备再进去会容易一些。\n阿卡拉：右边的那个就是铁匠吧。\n", "墨菲：小姑娘。\n阿卡拉：约克在哪里？\n墨菲：我实在不忍心再骗你了，我就是最伟大的魔鬼墨菲斯托。\n阿卡拉：！！！约克呢？\n墨菲斯托：约克就是我，我就是约克。现在你已经被我诱惑了，哈哈，你的心已经属于我了。\n", "阿卡拉：墨菲斯托大人，我愿意和你站在一起。\n", "阿卡拉：哼，我早就猜到你是一个魔鬼了，你还是死了这条心吧。\n", "因为魔鬼的诱惑，阿卡拉的心被扭曲，邪恶的灵魂附着在一个新的肉体上，形成了一个“心魔”在试炼窟里作恶。\n心魔：阿卡拉……，你彻底背叛了我，我要为自己讨回公道。\n", "阿卡拉战胜了自己的心魔。\n这段日子的可怕经历在她的记忆中留下了深深的烙印。\n但这些苦难结束了，她终于可以继续平静的生活了。\n也许，这是上帝给她的考验吧。 \n恭喜您，本游戏已经全部通关。 \n还有更多的秘密等待你去发掘。\n", "村民：防御有的时候比攻击还重要。\n村民：去迷宫的话就要先去广场。\n村民：迷宫中有许多可怕的怪物。\n村民：转职之后，打造就不会有次数限制了。\n", "侍卫： 如果大人累了就多休息会吧。\n侍卫：从下边的门口出去就可以去别的迷宫了。\n阿卡拉：嗯，我随处走走。\n", "铁匠：欢迎光临，我可以帮助你打造物品。\n铁匠：先选择要打造的武器或盾牌，然后选择宝石就可以打造了。\n铁匠：打造要耗费金钱，而且有一定的几率失败，打造失败原来的装备就会丢失。\n", "魔法师：欢迎光临魔法屋，我可以帮助你完成你不能做的事情。\n", "盗贼：把钱留下！\n阿卡拉：臭贼，去死吧！\n", "阿卡拉：地板上竟然 会有钉子，还是绕开走吧。\n", "泥巴怪：嘿嘿，我要抓住你的脚。\n阿卡拉：可恶，不能动了。\n", "流浪者：装备要靠打造才能获得更高的属性。\n", "要在迷宫内先找到开关，然后站在机关上，楼梯的门才会打开。\n阿卡拉要寻找仓库变成迷宫的原因。\n", "商人：欢迎光临小店。\n", "冒险失败，返回城堡。\n", "躲在走廊里可以避免被敌人围攻。\n", "巫师：让你尝尝混乱的厉害吧！\n", "异教徒：让你尝尝催眠的滋味！\n", "踩到了陷阱，减少生命。\n", "流浪者：站在门口可以一次只对付一个怪物。\n杀死盗贼可以拿回被偷去的钱。\n", "流浪者：有的戒指装备之后可以在水上行走。\n传说以前有个圣骑士曾经去试炼窟冒险，他的装备是最好的。\n", "阿卡拉要找到通过村庄的路\n", "阿卡拉要找到公爵\n", "阿卡拉要在魔法变异的城堡中找到公爵\n", "阿卡拉要找到先知\n", "阿卡拉要找到因魔鬼而产生的心魔\n"};
	public static final String[] MENU_TITLES = new String[]{"游戏简介", "游戏规则", "操作方法", "关于"};
	/**
	 * Four pages, one per MENU_TITLES entry. Only the third page ends with a newline, so it is the
	 * only page whose last line getLine can return.
	 */
	public static final String[] HELP_PAGES = new String[]{"女伯爵阿卡拉的丈夫和儿子被约克公爵杀死了，阿卡拉发誓要为丈夫和儿子报仇。为了报此仇，她不惜与魔鬼签约，使自己拥有强大的魔法和超强的能力，但是同时，她的心也被魔鬼虏去了，她经常被恶魔控制着思想。被复仇情绪占据的阿卡拉终于无法控制自己……", "游戏中的主要任务是在迷宫中寻找出口，游戏战斗方式为即时战斗，玩家可以躲避敌方角色不战斗。玩家攻击方式有物理攻击与魔法攻击两种方式。玩家的生命可以在游戏中自动恢复，受到敌方角色攻击时会相应地减少生命值，玩家角色的生命值为0即为死亡。", "方向键上（或数字键2）：上方移动\n方向键下（或数字键8）：下方移动\n方向键左（或数字键4）：左方移动\n方向键右（或数字键6）：右方移动\n左侧软键：游戏中返回系统主菜单\n右侧软键：游戏中弹出功能菜单/取消选择\n#键：显示小地图\n*键：查看状态\n数字键1：切换技能\n数字键3：使用技能\n数字键5：确认/攻击\n", "示例发行商－中国手机娱乐先锋门户\n中国地区独家发行\nwww.publisher.example\n客服电话：000-00000000\nservice@publisher.example\n内容提供：\n示例工作室\nwww.studio.example"};
	// same help pages for the alternate key layout
	public static final String[] HELP_PAGES_ALT_KEYS = new String[]{"女伯爵阿卡拉的丈夫和儿子被约克公爵杀死了，阿卡拉发誓要为丈夫和儿子报仇。为了报仇，她不惜与魔鬼签约，使自己拥有强大的魔法和超强的能力，但是同时，她的心也被魔鬼虏去了，她经常被恶魔控制着思想。被复仇情绪占据的阿卡拉终于无法控制自己……", "游戏中的主要任务是在迷宫中寻找出口，游戏战斗方式为即时战斗，玩家可以躲避敌方角色不战斗。玩家攻击方式有物理攻击与魔法攻击两种方式。玩家的生命可以在游戏中恢复，受到敌方角色攻击时会相应地减少生命值，玩家角色的生命值为0即为死亡。", "方向键上（或数字键1）：上方移动\n方向键下（或数字键3）：下方移动\n方向键左（或数字键2）：左方移动\n方向键右（或数字键*）：右方移动\n左侧软键：游戏中返回系统主菜单\n右侧软键：游戏中弹出功能菜单/取消选择\n#键：确认/攻击\n数字键0：使用技能\n数字键5：查看状态\n数字键6：显示小地图\n数字键9：切换技能\n", "示例发行商－中国手机娱乐先锋门户\n中国地区独家发行\nwww.publisher.example\n客服电话：000-00000000\nservice@publisher.example\n内容提供：\n示例工作室\nwww.studio.example"};
	public static final String[] MAIN_MENU_ITEMS = new String[]{"新游戏", "继续游戏", "调出记录", "游戏设置", "帮助说明", "退出"};
	public static final String[] USE_MENU_ITEMS = new String[]{"使用", "装备", "抛弃"};
	public static final String ABOUT_LABEL = "关于";
	public static final String WEAPON_LABEL = "武器";
	public static final String SOUND_LABEL = "声音";
	public static final String BUY_LABEL = "买";
	public static final String NOT_ENOUGH_GOLD = "金币不足";
	public static final String BUY_SUCCESS_MSG = "购买成功，金币减";
	public static final String CANCEL_LABEL = "取消";
	public static final String CANNOT_USE_MSG = "不能使用";
	public static final String CANNOT_EQUIP_MSG = "不能装备";
	public static final String PROMOTE_AFTER_CLEAR_MSG = "通关后才能转职";
	public static final String AKALA_CASTLE = "阿卡拉城堡";
	public static final String COMMA = ",";
	public static final String CONFUSED_LABEL = "被混乱";
	public static final String WARRIOR_CLASS_NAME = "转职战士";
	public static final String MAGE_CLASS_NAME = "转职魔法师";
	public static final String PROMOTE_SUCCESS_MSG = "转职成功";
	public static final String KILL_LABEL = "打死";
	public static final String WAIT_LABEL = "等一下";
	public static final String AKALA_NAME = "阿卡拉";
	public static final String EXP_LABEL = "经验";
	public static final String GAIN_LABEL = "得到:";
	public static final String GOLD_LABEL = "金币";
	public static final String HP_LABEL = "生命";
	public static final String HELP_LABEL = "帮助说明";
	public static final String LEVEL_LABEL = "级别";
	public static final String COLON = ":";
	public static final String LOST_LABEL = "丢失";
	public static final String MAP_LABEL = "地图";
	public static final String TRAP_MSG = "踩到陷阱";
	public static final String SPIKE_MSG = "踩到钉子";
	public static final String NO_LABEL = "否";
	public static final String NONE_LABEL = "无";
	public static final String NO_GEM_MSG = "无可用宝石";
	public static final String NO_CRAFT_MSG = "无可打造物品";
	public static final String NO_SKILL_MSG = "无技能";
	public static final String BAG_FULL_MSG = "背包已满";
	public static final String LACK_LABEL = "不足";
	public static final String NO_ITEM_MSG = "无物品";
	public static final String OK_LABEL = "确定";
	public static final String TIMES_LABEL = "次:";
	public static final String BACK_LABEL = "返回";
	public static final String RING_LABEL = "指环";
	public static final String STORAGE_LABEL = "存储";
	public static final String SAVE_SUCCESS_MSG = "保存记录成功";
	public static final String HEART_DEMON_LABEL = "心魔";
	public static final String SELL_LABEL = "卖";
	public static final String SETTINGS_LABEL = "游戏设置";
	public static final String DEFENSE_LABEL = "防御";
	public static final String GEM_TYPE_MISMATCH_MSG = "宝石类型不同";
	public static final String FORGE_FAIL_MSG = "锻造失败";
	public static final String FORGE_SUCCESS_MSG = "锻造成功";
	public static final String STATUS_LABEL = "状态";
	public static final String FROZEN_MSG = "被定住";
	public static final String STAMINA_LABEL = "体力";
	public static final String ITEM_LABEL = "物品";
	public static final String SKILL_LABEL = "技能";
	public static final String THIEF_ESCAPE_MSG = "盗贼逃走前偷走";
	public static final String NEXT_LEVEL_MSG = "到下一关";
	public static final String GEM_USED_UP_MSG = "宝石已用完";
	public static final String PLEASE_WAIT_MSG = "请稍候...";
	public static final String YES_LABEL = "是";
	public static final byte ITEM_KIND_FOUR_B = 4;
	public static final byte ITEM_KIND_FIVE_B = 5;
	public static final byte ITEM_KIND_THREE_B = 3;
	public static final byte ITEM_KIND_ONE_B = 1;
	public static final byte ITEM_KIND_ZERO_B = 0;
	public static final byte ITEM_KIND_TWO_B = 2;
	/**
	 * Fifty-eight rows of six shorts, one per ITEM_NAMES and ITEM_EFFECTS entry by count. The
	 * first column stays constant over runs of consecutive rows, for example 6 for rows 19 to 28.
	 */
	public static final short[][] SHOP_TABLE = new short[][]{{4, 50, 1, 1, 50, 0}, {4, 100, 1, 1, 80, 0}, {5, 50, 1, 1, 50, 0}, {5, 100, 1, 1, 100, 0}, {5, 300, 1, 5, 200, 0}, {0, 100, 0, 1, 5, 0}, {0, 300, 0, 5, 8, 2}, {0, 500, 0, 5, 10, 2}, {0, 3000, 0, 30, 30, 4}, {0, 1000, 0, 15, 15, 2}, {0, 500, 0, 1, 15, 2}, {0, 1500, 0, 20, 20, 5}, {0, 2500, 0, 25, 25, 3}, {0, 2000, 0, 20, 20, 3}, {0, 800, 0, 10, 13, 3}, {0, 3500, 0, 30, 30, 5}, {8, 0, 0, 20, 10, 5}, {8, 1000, 0, 25, 15, 5}, {8, 1000, 0, 25, 20, 5}, {6, 100, 0, 1, 2, 0}, {6, 300, 0, 1, 4, 2}, {6, 2000, 0, 25, 17, 3}, {6, 600, 0, 5, 8, 2}, {6, 500, 0, 5, 6, 2}, {6, 1500, 0, 15, 13, 2}, {6, 1000, 0, 10, 13, 3}, {6, 1500, 0, 15, 15, 5}, {6, 1800, 0, 15, 15, 5}, {6, 2500, 0, 30, 20, 2}, {2, 500, 0, 1, 3, 1}, {2, 300, 0, 1, 0, 0}, {2, 500, 0, 5, 0, 0}, {2, 400, 0, 10, 5, 2}, {2, 1000, 0, 25, 0, 0}, {2, 700, 0, 15, 0, 0}, {2, 500, 0, 20, 10, 2}, {2, 600, 0, 20, 0, 0}, {2, 2000, 0, 30, 25, 5}, {2, 800, 0, 25, 0, 0}, {1, 400, 6, 1, 30, 10}, {1, 200, 6, 15, 5, 0}, {1, 500, 6, 5, 0, 0}, {1, 300, 6, 10, 5, 0}, {1, 300, 6, 10, 5, 0}, {1, 400, 6, 5, 5, 0}, {1, 500, 6, 15, 5, 0}, {7, 250, 1, 1, 0, 0}, {7, 250, 1, 1, 0, 0}, {7, 300, 1, 10, 0, 0}, {7, 200, 1, 5, 0, 0}, {7, 300, 1, 20, 0, 0}, {7, 200, 1, 5, 0, 0}, {7, 300, 1, 1, 30, 0}, {7, 70, 1, 1, 0, 0}, {7, 150, 1, 15, 0, 0}, {7, 300, 1, 5, 0, 0}, {3, 0, 1, 5, 3, 2}, {3, 0, 1, 5, 3, 2}};
	public static final String[] ITEM_EFFECTS = new String[]{"补充体力", "补充体力", "恢复生命", "恢复生命", "恢复生命", "加攻击", "加攻击", "加攻击", "加攻击", "加攻击", "加攻击", "击退几率30％，加攻击", "加攻击", "加攻击", "加攻击", "吸血，加攻击", "魔法师专用，加攻击", "魔法师专用，加攻击", "魔法师专用，加攻击", "加防御", "体力耗半，加防御", "伤害减半，加防御", "加防御", "加防御", "体力耗半，加防御", "加防御", "加防御", "恢复生命快，加防御", "体力耗半，加防御", "防御加", "体力耗半", "可以通过水", "防御加", "降低价格", "每回合增加1点经验", "防御加", "体力耗半，可通过水", "加防御", "回复生命加快", "对敌人造成伤害", "击退，对敌造成伤害", "生命减半,敌生命降为1", "使敌混乱，对敌造成伤害", "使敌睡眠，对敌造成伤害", "与敌互换位置，对敌造成伤害", "使敌瞬移，对敌造成伤害", "降低伤害", "加攻击", "使敌静止", "地图全开", "使敌睡眠", "恢复满生命", "对所有敌人造成伤害", "变出一个面包或大面包", "不会踩到陷阱", "使敌远离自己", "打造用宝石，加攻击", "打造用宝石，加防御"};
	public static final String[] ITEM_NAMES = new String[]{"面包", "大面包", "药草", "罗勒草", "命之草", "佩剑", "土耳其剑", "青铜剑", "圣骑士剑", "忏悔者剑", "铜之剑", "光之剑", "金之剑", "银之剑", "铁剑", "密仪之剑", "法师之球", "闪耀之球", "光明之球", "小盾", "皮盾", "圣盾", "钢铁护盾", "青铜之盾", "塔盾", "鳞盾", "龙盾", "守护之盾", "神圣之盾", "保护戒指", "贵族戒指", "水域戒指", "抵抗戒指", "长舌戒指", "幸运戒指", "黑暗之戒", "龙戒", "王者之戒", "生命之戒", "伤害之杖", "吹飞之杖", "恶魔之杖", "混乱之杖", "睡眠之杖", "颠倒之杖", "瞬移之杖", "弱化卷轴", "强化卷轴", "束缚卷轴", "远视卷轴", "催眠卷轴", "祝福卷轴", "爆炸卷轴", "面包卷轴", "陷阱卷轴", "恶臭卷轴", "彩虹宝石", "光明宝石"};
	public static final byte DIR_FOUR = 4;
	public static final byte DIR_THREE = 3;
	public static final byte DIR_FIVE = 5;
	public static final byte DIR_TWO = 2;
	public static final byte DIR_ONE = 1;
	public static final byte DIR_ZERO = 0;
	/**
	 * This and STORY_EVENTS are instance fields, unlike the static tables, so each GameData object
	 * gets its own arrays and edits to one do not reach another.
	 */
	public byte[][] HINT_DIALOGS = new byte[][]{{0, 19}, {0, 20}, {0, 21}, {0, 27}, {0, 28}, {0, 29}};
	/**
	 * Shared by every call to nextPositiveInt; it is the class's only static mutable state.
	 */
	private static Random RANDOM = new Random();
	/**
	 * Eighteen rows of six bytes; row 0 is all zeros.
	 */
	public byte[][] STORY_EVENTS = new byte[][]{{0, 0, 0, 0, 0, 0}, {4, 4, 1, 0, 4, 0}, {0, 4, 2, 1, 0, 0}, {9, 9, 3, 0, 4, 0}, {0, 9, 4, 1, 0, 0}, {15, 15, 5, 0, 0, 0}, {0, 15, 6, 1, 0, 0}, {22, 22, 8, 0, 4, 0}, {0, 22, 9, 1, 0, 0}, {29, 29, 10, 0, 0, 0}, {0, 29, 7, 0, 0, 0}, {40, 40, 13, 0, 0, 0}, {1, 1, 23, 0, 0, 0}, {5, 5, 32, 0, 0, 0}, {10, 10, 33, 0, 0, 0}, {16, 16, 34, 0, 0, 0}, {23, 23, 35, 0, 0, 0}, {30, 30, 36, 0, 0, 0}};

	// clears the sign bit so the result is never negative
	public final static int nextPositiveInt() {
		// Shifting left drops bit 31 and the unsigned shift back fills it with 0, so the result
		// equals nextInt() & 0x7FFFFFFF. For example, -1 becomes 2147483647 and Integer.MIN_VALUE
		// becomes 0, a case where Math.abs would stay negative.
		return RANDOM.nextInt() << 1 >>> 1;
	}

	// returns the given line (0-based) of a newline-terminated text, or null if there is none
	public final static String getLine(final String text, int line) {
		String data = text;
		// A null text comes back as null. A negative line acts like 0 because the loop never runs.
		if (data != null) {
			try {
				int i = 0;
				int currentLine = 0;
				// Each pass drops the text up to and including the first newline. With no newline
				// left, indexOf gives -1, so substring(0) leaves the text unchanged and only the
				// counter moves; a text with too few lines therefore runs the counter up to line,
				// and the cut below yields null. The loop also stops early when the first newline
				// is the last character.
				for (; currentLine < line
						&& data.indexOf('\n') + 1 < data.length(); currentLine++) {
					data = data.substring(data.indexOf('\n') + 1);
				}
				if (data.indexOf('\n') != -1) {
					data = data.substring(0, data.indexOf('\n'));
				} else {
					data = null;
				}
				if (currentLine < line) {
					data = null;
				}
			} catch (final Exception ex) {
			}
		}
		return data;
	}

	// package layout: "PKG0" header, entry count, (name, size) table, then the entry bodies in order
	public final static byte[][] loadPackage(String path, final String[] names) {
		// One slot per requested name, each null until its entry is read.
		byte[][] result = new byte[names.length][];
		int loadedCount = 0;
		try {
			// If the resource is missing, the stream is null and the first readUTF throws, so the
			// catch returns the all-null result array rather than null.
			InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);
			DataInputStream stream;
			if (0 != (stream = new DataInputStream(resourceAsStream))
					.readUTF().compareTo("PKG0")) {
				// A wrong header is the only case that returns null.
				return null;
			}
			final int entryCount;
			// Sizes are read as ints but kept as shorts, so an entry must be under 32768 bytes to
			// be read as stored.
			final short[] entrySizes = new short[entryCount = stream.readInt()];
			final String[] entryNames = new String[entryCount];
			for (int i = 0; i < entryCount; ++i) {
				entryNames[i] = stream.readUTF();
				entrySizes[i] = (short) stream.readInt();
			}
			for (int i = 0; i < entryCount; ++i) {
				String entryName = entryNames[i];
				int index = 0;
				// Linear search of the requested names, where the first equal name wins. The
				// result follows the caller's order, not the package's: names {"b","a"} against
				// entries a then b fills result[1], then result[0].
				while (index < names.length && names[index].compareTo(
						entryName) != 0) {
					++index;
				}
				if (index >= names.length) {
					// Unrequested bodies are skipped so the stream stays aligned on the next body;
					// requested names absent from the package stay null.
					stream.skipBytes(entrySizes[i]);
				} else {
					// If the package lists the same name twice, the later body overwrites the
					// earlier one.
					result[index] = new byte[entrySizes[i]];
					stream.readFully(result[index]);
				}
			}
			stream.close();
			return result;
		} catch (final Exception ex) {
		}
		// Reached only after an exception, returning whatever entries were read before it.
		return result;
	}

	/**
	 * Wraps the value in a one-byte array for syncRecord. A load returns the first byte of record
	 * 1, or defaultValue when the store is empty, the record is empty or access fails. A save
	 * returns defaultValue cast to byte whether or not it succeeds, so 200 comes back as -56.
	 */
	public final static byte loadByteRecord(final boolean load,
			final int defaultValue, final String storeName) {
		byte[] loaded;
		if ((loaded = syncRecord(load, new byte[]{(byte) defaultValue},
				storeName)) != null && loaded.length > 0) {
			return loaded[0];
		}
		return (byte) defaultValue;
	}

	// load == true reads record 1 of the store; otherwise the store is recreated holding data
	public final static byte[] syncRecord(final boolean load,
			final byte[] data, final String storeName) {
		byte[] loaded = null;
		// With data null and load false there is nothing to write, so the store is not touched and
		// null is returned.
		if (data != null || load) {
			if (!load) {
				try {
					// Deleting first leaves the reopened store empty, so the write below is an
					// addRecord that takes record id 1, the id a load reads. A failed delete, for
					// example for a store that does not exist yet, is ignored.
					RecordStore.deleteRecordStore(storeName);
				} catch (final Exception ex) {
				}
			}
			RecordStore store = null;
			try {
				// Opening with create set to true means a load of a missing store creates an empty
				// one and leaves loaded null.
				if ((store = RecordStore.openRecordStore(storeName, true))
						.getNumRecords() == 0) {
					if (!load) {
						store.addRecord(data, 0, data.length);
					}
				} else if (load) {
					loaded = store.getRecord(1);
				} else {
					// Reached on save only when the delete above failed and the store still holds
					// records; record 1 is then overwritten in place.
					store.setRecord(1, data, 0, data.length);
				}
				store.closeRecordStore();
				if (!load) {
					loaded = data;
				}
			} catch (final Exception ex2) {
				// A failed call must not leave the store open.
				if (store != null) {
					try {
						store.closeRecordStore();
					} catch (final Exception ex3) {
					}
				}
			}
			// A save returns data once it is stored; a save or load returns null when any
			// RecordStore call throws, and a load also when the store is empty.
			return loaded;
		}
		return null;
	}
}
