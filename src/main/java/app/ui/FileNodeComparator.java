/*
 * Orders file nodes by name, case-insensitively, but sets names that end in a slash apart from the
 * others by their last character.
 */
package app.ui;

public final class FileNodeComparator implements ItemComparator
{
    FileNodeComparator(FileNode owner)
    {
    }

    public final int compare(Object o1, Object o2)
    {
        FileNode a = (FileNode)o1;
        FileNode b = (FileNode)o2;
        int id=0;
        // Both names must be non-empty. With docs/ against a.txt, the codes are 47 and 116, giving
        // -69, so the directory sorts first.
        int ida = FileNode.nameOf(a).charAt(FileNode.nameOf(a).length()-1);
        int idb = FileNode.nameOf(b).charAt(FileNode.nameOf(b).length()-1);
        // when either name ends in '/', order by the last character first
        if(ida == 47 || idb == 47)
        {
            id = ida-idb;
        }
        if(id!=0)return id;
        return FileNode.nameOf(a).toLowerCase().compareTo(FileNode.nameOf(b).toLowerCase());
    }
}
