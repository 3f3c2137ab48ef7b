/**
 * Holds one hero's sheet number, level and experience for the save.
 */
public class SaveEntry extends EntryBase {

public SaveEntry(int heroNumber, int level, int experience) {
  this.heroNumber = heroNumber;
  this.level = level;
  this.experience = experience;
}
}
