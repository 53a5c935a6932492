/*
 * Models one entry in a file tree: each node knows its parent and name, and builds its path by
 * joining the names up the parent chain with nothing between them. Children go into a
 * SortedElementSet created on first use and ordered by one comparator shared by every node. The
 * stale flag and reset let callers drop loaded children so a directory's listing is read again.
 */
package app.ui;

import java.util.Enumeration;

public final class FileNode
{
    /**
     * Made by the first node constructed and kept until clears runs.
     */
    private static ItemComparator sorter;
    private String                name;
    /**
     * Zero marks a directory; any other value is a file.
     */
    private final int             type;
    private final FileNode        parent;
    private SortedElementSet      children;
    private boolean               stale;

    public FileNode(final FileNode parent, final String name, final int type)
    {
        this.parent = parent;
        this.name = name;
        this.type = type;
        if(sorter == null)
        {
            sorter = new FileNodeComparator(this);
        }
    }

    public final String getName()
    {
        return name;
    }

    public final synchronized void addChild(final FileNode file)
    {
        if(children == null)
        {
            children = new SortedElementSet(sorter);
        }
        children.add(file);
    }

    public final Enumeration elements()
    {
        if(children == null)
        {
            // Null, not an empty enumeration, when nothing was added or after reset, so callers
            // must check.
            return null;
        }
        return children.elements();
    }

    public final boolean isLoaded()
    {
        if(this.isFile() == true||children==null)
        {
            return false;
        }
        if(this.stale==true)
        {
            return false;
        }
        return true;
    }

    public final synchronized void reset()
    {
        this.stale=false;
        // A non-root node forgets its children, so isLoaded turns false; the root keeps its
        // entries but resets each of them, which clears every subtree below.
        if(parent != null)
        {
            children = null;
        }
        else if(children != null)
        {
            Enumeration nodes = children.elements();
            while(nodes.hasMoreElements() == true)
            {
                FileNode node = (FileNode)nodes.nextElement();
                node.reset();
            }
        }
    }

    public final boolean isFile()
    {
        if(type != 0)
        {
            return true;
        }
        return false;
    }

    public final String toUrl()
    {
        String url = "file:///" + getPath();
        if(type == 0 && url.endsWith("/")==false)
        {
            url = url + "/";
        }
        return url;
    }

    public final String getPath()
    {
        StringBuffer buffer = new StringBuffer();
        // No separator is added, so directory names must carry their own trailing slash for paths
        // to split.
        if(parent != null && parent.getPath() != null)
        {
            buffer.append(parent.getPath());
        }
        buffer.append(name);
        return buffer.toString();
    }

    public final String toString()
    {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("File {");
        buffer.append(" name: ");
        buffer.append(name);
        buffer.append(" path: ");
        buffer.append(getPath());
        buffer.append(" type: ");
        buffer.append(type);
        buffer.append(" isFile: ");
        buffer.append(isFile());
        buffer.append("}");
        return buffer.toString();
    }

    public final FileNode getParent()
    {
        return parent;
    }

    public final int getType()
    {
        return type;
    }

    public final void markStale(boolean b)
    {
        this.stale=true;
    }

    public final boolean isStale()
    {
        return stale;
    }
    /**
     * Lets the comparator read names directly.
     */
    static String nameOf(FileNode node)
    {
        return node.name;
    }
    public static void cinitclone()
    {
    }
    public static void clears()
    {
        // The next node constructed makes a fresh comparator.
        sorter = null;
    }
    static
    {
        Static.regClass(25);
        cinitclone();

    }    
}
