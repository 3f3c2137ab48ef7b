public class SaveEntry extends EntryBase {

public SaveEntry(int mainc, int subc, int data) {
  this.mainc = mainc;
  this.subc = subc;
  this.data = data;
}
}
