/**
 * One triple of the save: the hero's sheet number, its level and its experience.
 */
public class EntryBase {
public int heroNumber;
public int level;
public int experience;
}
