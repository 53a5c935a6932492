/*
 * Groups contacts under one child list per account. attachTo looks through the existing child
 * lists for the one whose attached data is the contact's own account object and adds the contact
 * there. If there is none, it builds a new kind-2 list labelled with the account, attaches it
 * under the group and adds the contact to it. compareTabs orders those child lists by account
 * name.
 */
package app.ui;

import java.util.Enumeration;

public final class ChatItemRouter implements GroupingStrategy
{

  private ItemComparator owner;

  public ChatItemRouter(ItemComparator owner)
  {
    // Every list created in attachTo gets this owner, so it must be present from the start.
    if (owner == null)
      throw new IllegalArgumentException();
    this.owner = owner;
  }

  public void addDefaultTabs(BuddyList groupItem)
  {
  }

  // adds the contact under the item of its account, creating that item if missing
  public void attachTo(Contact c, SortedElementSet items, BuddyList groupItem)
  {
    UserAccount gp = c.getAccount();
    BuddyList subjectItem;
    UserAccount subjectGp;
    boolean matched = false;
    for (Enumeration e = items.elements(); e.hasMoreElements();)
    {
      subjectItem = (BuddyList) e.nextElement();
      subjectGp = (UserAccount) subjectItem.getData();
      // Accounts match by identity, not by equals. After the loop, matched is true only if the
      // loop broke on a hit; an empty set leaves it false.
      if ((matched = subjectGp == gp))
      {
        subjectItem.addContact(c);
        break;
      }
    }
    if (!matched)
    {
      // The new list is labelled with the account, keeps the account as its data for later lookups
      // and compareTabs, and is added under the group before the contact goes in.
      subjectItem = new BuddyList(gp.getLabel(),
              owner, groupItem);
      subjectItem.setData(gp);
      subjectItem.setKind(2);
      groupItem.addChild(subjectItem);
      subjectItem.addContact(c);
    }
  }

  public int compareTabs(Object a, Object b)
  {
    UserAccount gpA =
            (UserAccount) ((BuddyList) a).getData();
    UserAccount gpB =
            (UserAccount) ((BuddyList) b).getData();
    // Plain String ordering: case-sensitive and lexicographic, so "Zed" sorts before "amy".
    return gpA.getName().compareTo(gpB.getName());
  }
}
