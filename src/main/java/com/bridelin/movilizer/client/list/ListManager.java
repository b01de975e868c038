/*
 * Keeps the menu of movelets: a cache of movelets by muid, a category trie built from their
 * decrypted paths, expiry times and a stack of opened movelets. Movelets enter through reload,
 * updateMovelet, putMovelet and loadMovelets, and each one passes through applyMovelet, which adds
 * it to or removes it from the trie. getTree and getItems then walk the trie to build sorted
 * display entries, decrypting titles, icons and priorities with a single cached MainMenuRunner.
 * When the config's retry count is positive, a pending/ignored workflow is also kept and reported
 * on the status prompt. Callers are expected to call refresh (directly or through getTree) so that
 * requested reloads and index changes are applied before reading.
 */
package com.bridelin.movilizer.client.list;

import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.Controller;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.app.EventDispatcher;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.cache.IndexCache;
import com.bridelin.movilizer.client.cache.MainMenuRunner;
import com.bridelin.movilizer.client.customization.CustomizationManager;
import com.bridelin.movilizer.client.dataaccess.DataaccessManager;
import com.bridelin.movilizer.client.cycle.MoveletState;
import com.bridelin.movilizer.client.core.CoreContext;
import com.bridelin.movilizer.client.core.store.Channel;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.sorting.QuickSorter;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final class ListManager {
  private final ManagerFactory spi;
  private final AppConfig config;
  private final boolean logging;
  private final Logger logger;
  private final CoreContext clock;
  private final RecordStore moveletStore;
  private final ErrorListener errorHandler;
  private final IndexCache index;
  /**
   * Pending movelets by muid. This exists only when the retry count is positive, so every use
   * first checks getRetryCount() > 0.
   */
  private final Hashtable pendingMovelets;
  /**
   * Muids the user chose to ignore. It is non-null under the same retry-count rule, and
   * applyMovelet keeps these off the trie.
   */
  private final Vector ignoredMuids;
  private final EventDispatcher scheduler;
  private final Controller statusDisplay;
  private final AppSettings settings;
  /**
   * Cache of known movelets keyed by Long muid. Most lookups in this class go through it before
   * falling back to the record store.
   */
  private final Hashtable movelets = new Hashtable();
  private final CustomizationManager factory;
  /**
   * Muids of opened movelets, innermost on top. pushOpenedMovelet rejects null and duplicates, so
   * each muid appears at most once.
   */
  private final Stack openedStack;
  /**
   * Root of the category trie. reload replaces it with an empty trie and rebuilds it, so it is
   * null until the first reload.
   */
  private PathTrie baseHolder;
  /**
   * The session of the running movelet. closeSession closes it but keeps the reference, so
   * buildTree can still mark its leaf as expanded; only stopMovelet clears it.
   */
  private DataaccessManager currentSession = null;
  /**
   * The one cached runner, bound to one movelet's table at a time. ensureCipher swaps it when the
   * muid differs, and releaseCipher drops it.
   */
  private MainMenuRunner crypto;
  private String statusText;
  /**
   * Time of the last status update made by throttleRefresh. It starts at 0, so the first call
   * always passes the throttle.
   */
  private long lastNotifyTime;
  private int pendingCount = 0;
  /**
   * Absolute expiry time in milliseconds, keyed by muid. updateExpiry keeps nextExpiryKey and
   * nextExpiryTime equal to its smallest entry.
   */
  private final Hashtable expiryTimes = new Hashtable();
  private Long nextExpiryKey = null;
  /**
   * Long.MAX_VALUE with a null key means nothing is scheduled.
   */
  private long nextExpiryTime = Long.MAX_VALUE;
  private boolean missingPassword = false;
  /**
   * While true, loadMovelets runs even when it is given no muids. It starts true so that the first
   * load does a full pass.
   */
  private boolean stale = true;
  /**
   * null means no reload is requested. Otherwise the value is the forceEncryption flag that
   * refresh passes to reload.
   */
  private Boolean reloadRequested = null;
  /**
   * Set by putMovelet to position 4 or 5, and reported by getMode only while something is pending.
   */
  private int mode;
  /**
   * Set by every change to the menu and cleared by getTree, so hasPendingChanges tells whether the
   * tree needs to be rebuilt.
   */
  private boolean dirty = true;

  public ListManager(ManagerFactory spi, RecordStore store, ErrorListener notifier, AppConfig cfg, CoreContext clock, EventDispatcher scheduler, Controller statusDisplay) {
    this.spi = spi;
    this.config = cfg;
    this.logger = cfg.getLogger();
    this.logging = this.logger != null;
    this.clock = clock;
    this.moveletStore = store;
    this.errorHandler = notifier;
    // The pending and ignored collections are created only when retries are enabled. All later
    // code re-checks the retry count before touching them.
    if (cfg.getRetryCount() > 0) {
      this.pendingMovelets = new Hashtable();
      this.ignoredMuids = new Vector();
    } else {
      this.pendingMovelets = null;
      this.ignoredMuids = null;
    }

    this.scheduler = scheduler;
    this.statusDisplay = statusDisplay;
    this.index = spi.getIndexCache();
    this.settings = spi.getSettings();
    this.factory = spi.getAuthProtocol();
    this.openedStack = new Stack();
    // With a logger configured, a null record store fails right away instead of at its first use.
    if (this.logger != null && store == null) {
      throw new NullPointerException("DataaccessSPI is null");
    }
  }

  private long readLongValue(Movelet m, CipherBase password) {
    byte[] keysB = m.getKeysB();
    // An empty or missing keysB means there is no encrypted expression, so the plain level is
    // returned.
    if (ArrayUtils.isNotEmpty(keysB)) {
      // The session is closed before the runner is used, as in the other read helpers. The cipher
      // is not released here, so buildHandle can reuse it for its following reads of the same
      // movelet.
      this.closeSession();
      this.ensureCipher(m, password, false);

      try {
        return this.crypto.evaluateLong(keysB);
      } catch (Exception ex) {
        // An evaluation error is reported rather than thrown, and the code falls through to
        // m.getLevel().
        this.errorHandler.onError(new ProtocolException((short)353, m + "/" + StringUtils.bytesToString(keysB), ex, (byte)2, new Long(m.getMuid())));
      }
    }

    return m.getLevel();
  }

  private PreparedMenuHierarchy buildTree(PathTrie node, PreparedMenuHierarchy tree, String[] basePath, String[] targetPath, Long openId, boolean showMovelets) {
    // Leaves are expanded by the muid of the running session, not by a parameter. With no session,
    // openMuid stays null and only category nodes can be expanded.
    Long openMuid = this.currentSession != null ? new Long(this.currentSession.getMovelet().getMuid()) : null;
    Enumeration elements = node.getChildren().elements();
    Vector children = new Vector();
    PreparedMenuHierarchy target = tree;

    while (elements.hasMoreElements()) {
      PathTrie childNode = (PathTrie)elements.nextElement();
      String name = childNode.getName();
      byte flag = childNode.getFlags();
      int numBranches = childNode.countEntries();
      short position = childNode.getState();
      String[] pathClone;
      if (basePath != null) {
        pathClone = new String[basePath.length + 1];
        System.arraycopy(basePath, 0, pathClone, 0, basePath.length);
      } else {
        pathClone = new String[1];
      }

      // pathClone is the parent's path plus this child's name. Example: basePath ["A"] and child
      // "B" give ["A","B"].
      pathClone[pathClone.length - 1] = name;
      String[] pathFiltered;
      // The target path is consumed one segment per level. Example: targetPath ["A","B"] becomes
      // ["B"] under child "A", and it becomes null under any other child.
      if (targetPath != null && targetPath.length > 0 && targetPath[0].equals(name)) {
        pathFiltered = new String[targetPath.length - 1];
        System.arraycopy(targetPath, 1, pathFiltered, 0, pathFiltered.length);
      } else {
        pathFiltered = null;
      }

      // The count label is the child's entry count as a string. The child's own subtree is filled
      // by the recursive call on the next line.
      PreparedMenuHierarchy entry = new PreparedMenuHierarchy(this.factory, new PathKey(pathClone), name, "" + numBranches, flag, position);
      PreparedMenuHierarchy preparedCategory = this.buildTree(childNode, entry, pathClone, pathFiltered, openId, showMovelets);
      children.addElement(entry);
      // A category is expanded only at the level where exactly one target segment is left and it
      // names this child, and only when no movelet session is open. Example: ["A","B"] expands B
      // inside A, not A itself.
      if (openMuid == null && targetPath != null && targetPath.length == 1 && targetPath[0].equals(name)) {
        entry.expand();
      }

      // pathClone always holds at least the child's name, so the caller's tree, whose root the
      // side bar shows as the main menu, is what is returned.
      target = targetPath != null && targetPath.length > 0 && targetPath[0].equals(name) && pathClone.length <= 0 ? preparedCategory : target;
    }

    // Movelet leaves get a PathKey made of this node's path plus the muid, and they sit among the
    // category children before sorting.
    if (showMovelets) {
      PreparedMovelet[] items = this.buildEntries(node.getIds());

      for(int i = 0; i < items.length; ++i) {
        PathKey path = new PathKey(basePath, (Long)items[i].getValue());
        PreparedMenuHierarchy moveletEntry = new PreparedMenuHierarchy(this.factory, path, items[i].getDisplayName(false), items[i].getQualifier(), items[i].getIcon(), items[i].getPriority());
        if (items[i].getValue().equals(openMuid)) {
          moveletEntry.expand();
        }

        children.addElement(moveletEntry);
      }
    }

    PreparedMenuHierarchy[] array = new PreparedMenuHierarchy[children.size()];
    children.copyInto(array);
    // Categories and movelet leaves are sorted together by QuickSorter before they are attached to
    // the tree.
    QuickSorter.sort(array);
    tree.setChildren(array);
    return target;
  }

  private void ensureCipher(Movelet m, CipherBase password, boolean dryRun) {
    try {
      // The runner is rebuilt only when none exists or it is bound to a different muid. Repeated
      // reads of the same movelet reuse it.
      if (this.crypto == null) {
        this.crypto = new MainMenuRunner(this.spi, password, m, dryRun);
      } else {
        if (this.crypto.currentTable() != m.getMuid()) {
          this.crypto.release();
          this.crypto = new MainMenuRunner(this.spi, password, m, dryRun);
        }

      }
    } catch (Exception ex) {
      // Any failure while building the runner is rethrown as ProtocolException code 52, carrying
      // the movelet's muid.
      throw new ProtocolException((short)52, m + "/" + password + "/" + dryRun, ex, (byte)3, new Long(m.getMuid()));
    }
  }

  // Updates the expiry of one movelet and finds the one that expires first.
  private void updateExpiry(Long muid, boolean prepare) {
    // A movelet that is no longer cached loses its expiry. deleteMovelet relies on this by
    // removing the movelet from the cache before it calls expire.
    Movelet m = (Movelet)this.movelets.get(muid);
    if (m == null) {
      this.expiryTimes.remove(muid);
    } else {
      short maxCount = m.getMaxCount();
      // A positive maxCount always schedules an expiry, and a negative one schedules only when
      // prepare is true. Example: -30 with prepare gives now + 30000 ms, while -30 without prepare
      // removes the entry. The short times 1000 stays within int, at most 32767000.
      if (maxCount != 0 && (maxCount >= 0 || prepare)) {
        long expiryTime = System.currentTimeMillis() + (long)(Math.abs(maxCount) * 1000);
        this.expiryTimes.put(muid, new Long(expiryTime));
      } else {
        this.expiryTimes.remove(muid);
      }
    }

    Long earliestKey = null;
    long earliestTime = Long.MAX_VALUE;
    Enumeration keys = this.expiryTimes.keys();

    while(keys.hasMoreElements()) {
      Long key = (Long)keys.nextElement();
      Long time = (Long)this.expiryTimes.get(key);
      // This is a linear scan for the minimum. On ties the first entry seen in Hashtable order is
      // kept, and an empty table leaves a null key with Long.MAX_VALUE.
      if (earliestTime > time) {
        earliestTime = time;
      } else {
        key = earliestKey;
      }

      earliestKey = key;
    }

    this.nextExpiryKey = earliestKey;
    this.nextExpiryTime = earliestTime;
  }

  private void loadMovelets(Enumeration muids) {
    try {
      // A load that is not stale and has no muids does nothing. stale is always reset in the
      // finally block, even when loading fails.
      if (!this.stale && !muids.hasMoreElements()) {
        return;
      }

      // Cleared by reload, whose pass applies every movelet; applyMovelet sets it again for any
      // movelet without a cipher.
      if (muids != null) {
        while(muids.hasMoreElements()) {
          Long muid = (Long)muids.nextElement();
          Movelet m = (Movelet)this.movelets.get(muid);
          if (m != null) {
            this.applyMovelet(m);
          } else if (this.config.getRetryCount() <= 0 || !this.ignoredMuids.contains(muid)) {
            this.closeSession();
            Channel item = this.moveletStore.getChannel(muid.longValue());
            if (item != null) {
              m = item.getHeader();
              if (m == null && this.logger != null) {
                throw new NullPointerException("ListManager: store.fetchMovelet() returned null");
              }

              this.applyMovelet(m);
              // Only movelets with flag 0 are cached. Others are still applied, which takes them
              // off the trie.
              if (m.getFlag() == 0) {
                this.movelets.put(new Long(m.getMuid()), m);
              }
            }
          }
        }
      }

      // Pending movelets are re-applied on every load and put back into the cache if they are
      // missing from it, so placeholders added by putMovelet survive a reload.
      if (this.config.getRetryCount() > 0) {
        Enumeration pending = this.pendingMovelets.elements();

        while(pending.hasMoreElements()) {
          Movelet m = (Movelet)pending.nextElement();
          Long muid = new Long(m.getMuid());
          if (!this.ignoredMuids.contains(muid)) {
            if (!this.movelets.containsKey(muid)) {
              this.movelets.put(muid, m);
            }

            this.applyMovelet(m);
          }
        }

        // Ignored muids are applied once more, which removes them from the trie because they are
        // in ignoredMuids. They are then dropped from the cache and from the pending set.
        // ignoredMuids itself is left unchanged.
        Enumeration ignored = this.ignoredMuids.elements();

        while(ignored.hasMoreElements()) {
          Long muid = (Long)ignored.nextElement();
          Movelet m = (Movelet)this.movelets.get(muid);
          if (m == null) {
            this.closeSession();
            Channel item = this.moveletStore.getChannel(muid.longValue());
            if (item == null) {
              continue;
            }

            m = item.getHeader();
          }

          this.applyMovelet(m);
          this.movelets.remove(muid);
          this.pendingMovelets.remove(muid);
        }
      }

    } catch (Exception ex) {
      throw new ProtocolException((short)56, this, ex, (byte)3);
    } finally {
      this.stale = false;
    }
  }

  private PreparedMovelet[] buildEntries(Vector ids) {
    PreparedMovelet[] entries;
    // A null id list gives an empty array. Muids that are missing from the cache are skipped
    // because buildHandle returns null for them.
    if (ids != null) {
      int size = ids.size();
      Vector items = new Vector(size);

      for(int i = 0; i < size; ++i) {
        PreparedMovelet entry = this.buildHandle((Long)ids.elementAt(i));
        if (entry != null) {
          items.addElement(entry);
        }
      }

      entries = new PreparedMovelet[items.size()];
      items.copyInto(entries);
      QuickSorter.sort(entries);
    } else {
      entries = new PreparedMovelet[0];
    }

    return entries;
  }

  private boolean readBoolean(Movelet m, CipherBase password) {
    byte[] textA = m.getTextA();
    // Without textA the result is true. After a runner error it is also true, since the error is
    // reported and the method falls through.
    if (ArrayUtils.isNotEmpty(textA)) {
      this.closeSession();
      this.ensureCipher(m, password, false);

      try {
        return this.crypto.runProgram(textA);
      } catch (Exception ex) {
        this.errorHandler.onError(new ProtocolException((short)350, m + "/" + StringUtils.bytesToString(textA), ex, (byte)2, new Long(m.getMuid())));
      } finally {
        // The cipher is released here, so a later readShort on the same movelet builds a new
        // runner.
        this.releaseCipher();
      }
    }

    return true;
  }

  private PathTrie findNode(String[] baseName) {
    // A null or empty path returns the root, and the first missing segment returns null.
    PathTrie entry = this.baseHolder;
    if (baseName != null) {
      for(int i = 0; i < baseName.length; ++i) {
        entry = entry.getChild(baseName[i]);
        if (entry == null) {
          return null;
        }
      }
    }

    return entry;
  }

  private short readShort(Movelet m, CipherBase password) {
    byte[] textB = m.getTextB();
    if (ArrayUtils.isNotEmpty(textB)) {
      this.closeSession();
      this.ensureCipher(m, password, false);

      try {
        // The cast keeps only the low 16 bits. Example: 70000 becomes 4464.
        return (short) this.crypto.evaluateLong(textB);
      } catch (Exception ex) {
        this.errorHandler.onError(new ProtocolException((short)354, m + "/" + StringUtils.bytesToString(textB), ex, (byte)2, new Long(m.getMuid())));
      }
    }

    // Falls back to the movelet's question count when textB is empty or its evaluation fails.
    return m.getQuestionCount();
  }

  private void storeCrypted(Movelet m) {
    byte[] textA = m.getTextA();

    try {
      if (ArrayUtils.isNotEmpty(textA)) {
        // The runner is bound to this movelet before its textA table is applied. Errors are
        // reported and never thrown.
        this.ensureCipher(m, this.spi.createCipher(m), false);
        this.crypto.applyTable(textA, m.getMuid());
      }
    } catch (Exception ex) {
      this.errorHandler.onError(new ProtocolException((short)350, m + "/" + StringUtils.bytesToString(textA), ex, (byte)2, new Long(m.getMuid())));
    }

  }

  private PreparedMovelet buildHandle(Long muid) {
    try {
      Movelet m = (Movelet)this.movelets.get(muid);
      if (m != null) {
        // Title, icon and priority are read with the same cipher. readString, readLongValue and
        // readShort reuse one runner, and the finally block releases it even when the muid is not
        // cached.
        CipherBase password = this.spi.createCipher(m);
        String title = this.readString(m, password);
        // Only the low 8 bits of the value are kept. Example: 300 becomes 44.
        byte iconIndex = (byte) this.readLongValue(m, password);
        short priority = this.readShort(m, password);
        return new PreparedMovelet(m.getMuid(), title, iconIndex, priority);
      }

      return null;
    } finally {
      this.releaseCipher();
    }
  }

  private String readString(Movelet m, CipherBase password) {
    byte[] keysA = m.getKeysA();
    if (ArrayUtils.isNotEmpty(keysA)) {
      this.closeSession();
      this.ensureCipher(m, password, false);

      try {
        return this.crypto.evaluateText(keysA);
      } catch (Exception ex) {
        this.errorHandler.onError(new ProtocolException((short)355, m + "/" + StringUtils.bytesToString(keysA), ex, (byte)2, new Long(m.getMuid())));
      }
    }

    // Without an encrypted title expression, or after it fails, the title is decoded directly with
    // the password.
    return m.decodeTitle(password);
  }

  /**
   * A movelet goes through addPath with its count only when it is locked, not ignored and has flag
   * 0. Every other case is taken off the trie through removeMovelet. Without a cipher, nothing is added and
   * missingPassword is set.
   */
  private void applyMovelet(Movelet m) {
    try {
      // No cipher means the movelet can't be placed. The flag this sets is shown by refreshStatus,
      // and the finally block still releases any runner.
      CipherBase password = this.spi.createCipher(m);
      if (password == null) {
        this.missingPassword = true;
        return;
      }

      // The body must be decoded with the clock's crypto before its path strings and kinds can be
      // read.
      m.decodeBody(this.clock.getCrypto());
      String[] path = m.decodeStrings(password);
      byte[] kinds = m.getKinds();
      if ((this.config.getRetryCount() <= 0 || !this.ignoredMuids.contains(new Long(m.getMuid()))) && m.getFlag() == 0) {
        boolean locked = false;
        if (ArrayUtils.isNotEmpty(m.getTextA())) {
          locked = this.readBoolean(m, password);
        } else {
          locked = m.isLocked();
        }

        if (locked) {
          this.baseHolder.addPath(path, kinds, m, this.readShort(m, password));
          return;
        }
      }

      this.baseHolder.removeMovelet(path, m);
    } finally {
      this.releaseCipher();
    }
  }

  private PreparedCategory[] listChildren(String[] basePath) {
    PreparedCategory[] array;
    try {
      PathTrie entry = this.findNode(basePath);
      // A missing node gives an empty list instead of an error. Blank child names are left out of
      // the result.
      if (entry == null) {
        return new PreparedCategory[0];
      }

      Enumeration elements = entry.getChildren().keys();
      Vector items = new Vector();

      while(elements.hasMoreElements()) {
        String name = (String)elements.nextElement();
        if (!StringUtils.isBlank(name)) {
          PathTrie childHandler = entry.getChild(name);
          PreparedCategory category = new PreparedCategory(childHandler.getName(), childHandler.getFlags(), childHandler.countEntries(), childHandler.getState());
          items.addElement(category);
        }
      }

      array = new PreparedCategory[items.size()];
      items.copyInto(array);
      QuickSorter.sort(array);
    } catch (Exception ex) {
      // Errors are wrapped as code 55 together with the trie.
      throw new ProtocolException((short)55, this.baseHolder, ex, (byte)3);
    }

    return array;
  }

  private void throttleRefresh(Movelet m) {
    int trackId = this.scheduler.getTrackId();
    // Status updates are limited to one per 750 ms (50 ms in mock time). Example: calls at 0, 300
    // and 800 ms update at 0 and 800. An update also posts event 245 on the current track after
    // 1000 ms (60 ms).
    if (System.currentTimeMillis() - this.lastNotifyTime > (this.config.isMockTime() ? 50L : 750L)) {
      this.updateStatus(m);
      this.lastNotifyTime = System.currentTimeMillis();
      this.scheduler.postDelayedEvent(trackId, 245, null, this.config.isMockTime() ? 60 : 1000);
    }

  }

  private PreparedMovelet[] listHandles(String[] basePath) {
    try {
      PathTrie node = this.findNode(basePath);
      // An unknown path gives no movelets. Errors are wrapped as code 53.
      if (node == null) {
        return new PreparedMovelet[0];
      }

      return this.buildEntries(node.getIds());
    } catch (Exception ex) {
      throw new ProtocolException((short)53, this.baseHolder, ex, (byte)3);
    }
  }

  private void updateStatus(Movelet m) {
    if (m != null) {
      CipherBase password = this.spi.createCipher(m);
      if (password != null) {
        // The status text joins the path segments and the title with dashes. Example: path
        // ["Orders","Open"] with title "T" gives "Orders-Open-T".
        String[] path = m.decodeStrings(password);
        String title = m.decodeTitle(password);
        StringBuffer text = new StringBuffer();

        for(int i = 0; i < path.length; ++i) {
          text.append(path[i]);
          text.append("-");
        }

        this.statusText = text.append(title).toString();
      } else {
        // Without a cipher, the localized missing-password text is shown instead.
        this.statusText = "" + this.spi.getStringMapper().localize("missing-password");
      }

      this.statusDisplay.showPrompt(this.statusText, this.settings.isRingtoneEnabled());
    }

  }

  private void closeSession() {
    if (this.currentSession != null) {
      this.currentSession.close();
    }

  }

  private void releaseCipher() {
    if (this.crypto != null) {
      this.crypto.release();
      this.crypto = null;
    }

  }

  public final PreparedMenuHierarchy getTree(String[] targetPath, Long openMuid, boolean showHandles) {
    this.refresh();
    // getTree rebuilds the whole tree after refresh, so pending changes count as consumed here.
    this.dirty = false;
    PreparedMenuHierarchy result = new PreparedMenuHierarchy(this.factory, new PathKey(new String[0]), this.settings.getCategoryMenuButtonTitle(), null, (short)60, (short)0);
    // The returned node is the root that was built here. Its children come from the whole trie,
    // with targetPath deciding which category is expanded.
    return this.buildTree(this.baseHolder, result, new String[0], targetPath, openMuid, showHandles);
  }

  public final MoveletState startMovelet(long muid, State uiListener) {
    // Marks the menu stale so the next load does a full pass. stopMovelet below clears the opened
    // stack when a session exists.
    this.stale = true;
    if (this.logging) {
      this.logger.logMessage("ListMgr", "startMovelet(muid=" + muid + ")");
    }

    try {
      this.stopMovelet();
      this.currentSession = new DataaccessManager(this.spi, muid, 0L, (short)0, new byte[64][]);

      MoveletState result;
      try {
        result = new MoveletState(this.spi, uiListener, uiListener, uiListener, this.config, this.currentSession, this.errorHandler, this.clock, (byte)0, null);
        this.pushOpenedMovelet(new Long(muid));
      } finally {
        // The session is closed but stays referenced until stopMovelet, so its leaf remains marked
        // as open. If MoveletState fails, no muid is pushed and the error becomes code 51.
        this.currentSession.close();
        this.releaseCipher();
      }

      return result;
    } catch (Exception ex) {
      throw new ProtocolException((short)51, muid, ex, (byte)3);
    }
  }

  public final void putMovelet(int position, long muid, byte[] kinds, byte[][] encryptedStrings, byte level, byte[] titleBytes, byte type, byte[] salt, byte[] nonce) {
    try {
      // This does nothing unless retries are enabled. A re-sent muid is first taken off the
      // ignored list, and it is then skipped when it is already pending or cached.
      if (this.config.getRetryCount() > 0) {
        Long longMuid = new Long(muid);
        this.ignoredMuids.removeElement(longMuid);
        if (this.pendingMovelets.containsKey(longMuid) || this.movelets.containsKey(longMuid)) {
          return;
        }

        // A placeholder movelet built from the pushed fields. Only positions 2, 4 and 5 store and
        // apply it.
        Movelet m = new Movelet(muid, (short)0, (short)0, (short)0, (byte)0, false, titleBytes, null, level, null, encryptedStrings, kinds, null, type, salt, nonce, true, null, null, null, null, null, null, null);
        switch(position) {
        case 4:
        case 5:
          this.mode = position;
          // falls through
        case 2:
          this.pendingMovelets.put(longMuid, m);
          this.movelets.put(longMuid, m);
          this.applyMovelet(m);
          this.stale = true;
          break;
        default:
          break;
        }

        // Every position marks the menu dirty and may update the status prompt, even when nothing
        // was stored.
        this.dirty = true;
        this.throttleRefresh(m);
      }
    } catch (Exception ex) {
      // Errors here are reported instead of thrown, so one bad push doesn't stop the caller.
      this.errorHandler.onError(new ProtocolException((short)59, muid, ex, (byte)3, new Long(muid)));
    }

  }

  public final void removeMovelet(long muid) {
    if (this.logging) {
      this.logger.logMessage("ListMgr", "removeMovelet(muid=" + muid + ")");
    }

    try {
      // An unknown muid is a no-op. Errors are wrapped as code 57.
      Movelet m = (Movelet)this.movelets.get(new Long(muid));
      if (m != null) {
        this.deleteMovelet(m);
      }
    } catch (Exception ex) {
      throw new ProtocolException((short)57, muid, ex, (byte)3);
    }
  }

  public final void updateMovelet(Movelet arg) {
    try {
      arg.decodeBody(this.clock.getCrypto());
      // The update is accepted when either key is empty or when the stored key and the movelet's
      // key are equal. Otherwise it is silently skipped.
      if (ArrayUtils.isEmpty(this.settings.getStoredData()) || ArrayUtils.isEmpty(arg.getKey()) || ArrayUtils.equals(this.settings.getStoredData(), arg.getKey())) {
        Long key = new Long(arg.getMuid());
        this.movelets.put(key, arg);
        // prepare is true, so a negative maxCount also schedules an expiry here.
        this.updateExpiry(key, true);
        this.stale = true;
        this.dirty = true;
        // The table is applied before applyMovelet, which then places the movelet on the trie.
        // Only after that is it cleared from the ignored and pending sets.
        this.storeCrypted(arg);
        this.applyMovelet(arg);
        if (this.config.getRetryCount() > 0) {
          this.ignoredMuids.removeElement(key);
          this.pendingMovelets.remove(key);
        }
      }
    } catch (Exception ex) {
      Long longMuid = null;
      if (arg != null) {
        longMuid = new Long(arg.getMuid());
      }

      throw new ProtocolException((short)58, arg, ex, (byte)3, longMuid);
    }

  }

  public final void popOpenedMovelet(Long muid) {
    Long popped;
    if (this.openedStack.isEmpty()) {
      popped = null;
    } else {
      // The top entry is popped whatever muid is passed in. The equality and duplicate checks
      // throw only when a logger is configured.
      popped = (Long)this.openedStack.pop();
      if (this.logger != null && this.openedStack.contains(popped)) {
        throw new IllegalStateException("popOpenedMovelet: pop failed");
      }
    }

    if (this.logger != null && (muid == null || popped == null || !muid.equals(popped))) {
      throw new IllegalStateException("popOpenedMovelet muid not matching: " + muid + "!=" + popped);
    } else {
      // Only the muid that was closed is reloaded, which refreshes its place on the trie.
      Vector param = new Vector();
      param.addElement(muid);
      this.loadMovelets(param.elements());
      this.dirty = true;
    }
  }

  public final void requestReload(boolean forceEncryption) {
    // A pending true request is never lowered. Example: requestReload(true) followed by
    // requestReload(false) stays true, while false followed by true becomes true.
    if (this.reloadRequested == null || !this.reloadRequested) {
      this.reloadRequested = new Boolean(forceEncryption);
    }

  }

  public final void reload(boolean forceEncryption, boolean forceStore) {
    try {
      // The trie is always rebuilt from scratch. With stale set, the later loadMovelets runs even
      // when the cache is empty.
      this.stale = true;
      this.missingPassword = false;
      this.baseHolder = new PathTrie();
      // The movelet list is re-read from the store only when a flag is set. Otherwise the existing
      // cache is replayed onto the new trie.
      if (forceStore || forceEncryption) {
        byte[] storedKey = this.settings.getStoredData();
        this.closeSession();
        // The muid list is decoded from the stored data. The cache and all expiries are cleared
        // before it is refilled.
        long[] muids = this.moveletStore.decodeLongs(storedKey);
        this.movelets.clear();
        this.expiryTimes.clear();

        for(int i = 0; i < muids.length; ++i) {
          long muid = muids[i];
          Long key = new Long(muid);
          if (this.config.getRetryCount() > 0) {
            this.pendingMovelets.remove(key);
          }

          Channel item = this.moveletStore.getChannel(muid);
          if (item == null) {
            if (this.logger != null) {
              throw new NullPointerException("ListManager: _dataaccessSPI.fetchMovelet() returned null");
            }
          } else {
            Movelet m = item.getHeader();
            if (m == null) {
              if (this.logger != null) {
                throw new NullPointerException("ListManager: store.fetchMovelet() returned null");
              }
            } else {
              m.decodeBody(this.clock.getCrypto());
              // With forceEncryption, each movelet's extraA bytecode runs on a runner created in
              // dry-run mode. Its failures are reported, and its runner is released right away.
              if (forceEncryption) {
                CipherBase password = this.spi.createCipher(m);
                byte[] extraA = m.getExtraA();
                if (ArrayUtils.isNotEmpty(extraA)) {
                  this.ensureCipher(m, password, true);

                  try {
                    this.crypto.runBytecode(extraA);
                  } catch (Exception ex) {
                    this.errorHandler.onError(new ProtocolException((short)351, m + "/" + StringUtils.bytesToString(extraA), ex, (byte)2, new Long(m.getMuid())));
                  } finally {
                    this.releaseCipher();
                  }
                }
              }

              this.storeCrypted(m);
              this.movelets.put(key, m);
              this.updateExpiry(key, true);
            }
          }

          this.moveletStore.isOpen();
        }

        // After the store pass, every cached muid is applied to the new trie.
        this.loadMovelets(this.movelets.keys());
      } else {
        this.loadMovelets(this.movelets.keys());
      }

    } catch (Exception ex) {
      // The error detail is forceEncryption && forceStore.
      throw new ProtocolException((short)50, forceEncryption && forceStore, ex, (byte)3);
    }
  }

  public final PathKey[] getChildren(String[] pathTemplate, Long lastReplacement) {
    PathKey[] result;
    if (pathTemplate == null) {
      result = new PathKey[0];
    } else {
      int subLength = pathTemplate.length + 0;
      if (subLength < 0) {
        result = new PathKey[0];
      } else {
        // One key is made for each prefix of the template, plus one movelet key when
        // lastReplacement is given. Example: ["a","b"] with muid 7 gives [a], [a,b] and [a,b]+7.
        result = new PathKey[subLength + (lastReplacement == null ? 0 : 1)];

        for(int i = 0; i < subLength; ++i) {
          int limit = i + 0;
          String[] pathParams = new String[limit + 1];
          System.arraycopy(pathTemplate, 0, pathParams, 0, limit + 1);
          result[i] = new PathKey(pathParams);
        }

        if (lastReplacement != null) {
          result[subLength] = new PathKey(pathTemplate, lastReplacement);
        }
      }
    }

    return result;
  }

  public final Movelet[] getAllMovelets() {
    // A snapshot of the cache in Hashtable order. It is empty when nothing is cached.
    Enumeration keys = this.movelets.keys();
    Movelet[] result = new Movelet[this.movelets.size()];

    int i;
    for(i = 0; keys.hasMoreElements(); ++i) {
      result[i] = (Movelet)this.movelets.get(keys.nextElement());
    }

    return result;
  }

  public final short[] getPositions(String[] qualifiers) {
    short[] positions = new short[qualifiers == null ? 0 : qualifiers.length];
    if (qualifiers != null) {
      PathTrie position = this.baseHolder;

      // Positions are filled along the path. At the first missing segment the rest are left as 0
      // and the array is returned.
      for(int i = 0; i < qualifiers.length; ++i) {
        position = position.getChild(qualifiers[i]);
        if (position == null) {
          return positions;
        }

        positions[i] = (short)(position.getFlags() + 228);
      }
    }

    return positions;
  }

  public final void deleteMovelet(Movelet m) {
    try {
      // The path must be decrypted to find the movelet on the trie. Without a cipher the trie is
      // left as it is, but the cleanup after the finally block still runs.
      CipherBase password = this.spi.createCipher(m);
      if (password == null) {
        this.missingPassword = true;
      } else {
        m.decodeBody(this.clock.getCrypto());
        String[] path = m.decodeStrings(password);
        this.baseHolder.removeMovelet(path, m);
        Long key = new Long(m.getMuid());
        if (this.config.getRetryCount() > 0) {
          this.pendingMovelets.remove(key);
        }

        this.movelets.remove(key);
        this.dirty = true;
      }
    } finally {
      this.releaseCipher();
    }

    Long key = new Long(m.getMuid());
    // The movelet leaves the cache before expire runs, so updateExpiry sees no movelet and drops
    // its expiry. If the order were reversed, a positive maxCount would reschedule it.
    this.movelets.remove(key);
    this.expire(key);
    // The muid is also removed from the index cache that refresh reads from.
    this.index.removeKey(key);
    if (this.config.getRetryCount() > 0) {
      this.pendingMovelets.remove(key);
    }

  }

  public final void pushOpenedMovelet(Long muid) {
    // A null or duplicate muid throws code 60 with a dump of the current stack.
    if (muid != null && !this.openedStack.contains(muid)) {
      this.openedStack.push(muid);
    } else {
      throw new ProtocolException((short)60, StringUtils.vectorToString(this.openedStack) + " + " + muid, (byte)4, muid);
    }
  }

  public final boolean hasPendingChanges() {
    return this.dirty || this.stale || this.reloadRequested != null && this.reloadRequested;
  }

  public final boolean isPending(long muid) {
    // Always false when retries are disabled.
    return this.config.getRetryCount() > 0 ? this.pendingMovelets.containsKey(new Long(muid)) : false;
  }

  public final PreparedItem[] getItems(String[] path) {
    PreparedCategory[] entries = this.listChildren(path);
    PreparedMovelet[] items = this.listHandles(path);
    // Movelets are copied first and categories after them. The combined array is then sorted as
    // one list.
    PreparedItem[] children = new PreparedItem[items.length + entries.length];

    int offset;
    for(offset = 0; offset < items.length; ++offset) {
      children[offset] = items[offset];
    }

    for(offset = 0; offset < entries.length; ++offset) {
      children[items.length + offset] = entries[offset];
    }

    QuickSorter.sort(children);
    return children;
  }

  public final void refresh() {
    // A requested reload or changed stored data triggers reload. Changed stored data forces a
    // re-read from the store.
    if (this.reloadRequested != null || this.settings.isStoredDataChanged()) {
      this.reload(this.reloadRequested == null ? false : this.reloadRequested.booleanValue(), this.settings.isStoredDataChanged());
      this.reloadRequested = null;
      this.dirty = true;
    }

    // Muids from the index are loaded afterwards. If there are none and the state is not stale,
    // this returns at once.
    this.loadMovelets(this.index.takeKeys().keys());
  }

  public final void expire(Long muid) {
    // prepare is false, so only a positive maxCount keeps an expiry. Otherwise the entry is
    // removed.
    this.updateExpiry(muid, false);
  }

  public final void ignoreMovelet(long muid) {
    if (this.config.getRetryCount() > 0) {
      Long key = new Long(muid);
      Movelet m = (Movelet)this.movelets.get(key);
      // Only cached movelets can be ignored. Applying it again takes it off the trie because its
      // muid is now in ignoredMuids.
      if (m != null) {
        this.ignoredMuids.addElement(key);
        this.pendingMovelets.remove(key);
        this.applyMovelet(m);
        this.stale = true;
        this.dirty = true;
        // A null movelet leaves the status text unchanged, but it still resets the throttle and
        // posts the delayed event.
        this.throttleRefresh((Movelet)null);
      }
    }

  }

  public final void stopMovelet() {
    // This is a no-op when no session exists. Otherwise the whole opened stack is cleared, not
    // just the top entry.
    if (this.currentSession != null) {
      this.closeSession();
      this.currentSession = null;
      this.openedStack.removeAllElements();
      this.dirty = true;
    }

  }

  public final void unpinMovelet(long muid) {
    if (this.config.getRetryCount() > 0) {
      Long key = new Long(muid);
      this.statusText = null;
      // The rest runs only if the muid was pending. The status is refreshed before the movelet is
      // deleted.
      if (this.pendingMovelets.remove(key) != null) {
        this.refreshStatus();
        Movelet m = (Movelet)this.movelets.get(key);
        if (m != null) {
          this.deleteMovelet(m);
        }

        this.dirty = true;
      }
    }

  }

  public final Long getPendingMuid() {
    // A muid is returned only when exactly one is pending. It is null when none or several are
    // pending.
    return this.config.getRetryCount() > 0 && this.pendingMovelets.size() == 1 ? (Long)this.pendingMovelets.keys().nextElement() : null;
  }

  public final boolean isOpened(long muid) {
    // Stack.search gives -1 when the muid is absent.
    return !this.openedStack.isEmpty() && this.openedStack.search(new Long(muid)) != -1;
  }

  public final int getMode() {
    return this.config.getRetryCount() > 0 && this.pendingMovelets.size() > 0 ? this.mode : 0;
  }

  public final void clearPending() {
    if (this.config.getRetryCount() > 0) {
      // The keys are copied first because unpinMovelet removes entries from pendingMovelets while
      // the loop runs.
      for(Enumeration enumeration = ArrayUtils.copyEnumeration(this.pendingMovelets.keys()); enumeration.hasMoreElements(); this.unpinMovelet(((Long)enumeration.nextElement()).longValue())) {
      }

      this.pendingMovelets.clear();
      this.ignoredMuids.removeAllElements();
      this.resetStatus();
      this.refreshStatus();
    }

  }

  public final void resetStatus() {
    if (this.config.getRetryCount() > 0) {
      this.statusText = null;
      this.mode = 0;
      this.statusDisplay.showPrompt("", false);
    }

  }

  public final void refreshStatus() {
    // In retry mode, and within 20 s of the last notification, the cached text is shown, or
    // failing that the status of the first pending movelet.
    if (this.config.getRetryCount() > 0 && System.currentTimeMillis() - this.lastNotifyTime < 20000L) {
      if (this.statusText != null) {
        this.statusDisplay.showPrompt(this.statusText, this.settings.isRingtoneEnabled());
        return;
      }

      Enumeration movelets = this.pendingMovelets.elements();
      if (movelets.hasMoreElements()) {
        Movelet m = (Movelet)movelets.nextElement();
        this.updateStatus(m);
        return;
      }
    }

    // Otherwise the prompt shows the missing-password notice if a movelet lacked a cipher, and is
    // blank if not.
    if (this.missingPassword) {
      this.statusDisplay.showPrompt("" + this.spi.getStringMapper().localize("missing-password"), false);
    } else {
      this.statusDisplay.showPrompt("", false);
    }

  }

  public final Long takeNextExpiry() {
    Long result = this.nextExpiryKey;
    // The returned muid is rescheduled if it has a positive maxCount and dropped otherwise. The
    // next earliest expiry is then recomputed.
    this.updateExpiry(this.nextExpiryKey, false);
    return result;
  }

  public final Integer getRemainingMillis() {
    // Milliseconds left until the next expiry. The value is negative when it is already overdue,
    // and null when nothing is scheduled.
    return this.nextExpiryKey != null ? new Integer((int)(this.nextExpiryTime - System.currentTimeMillis())) : null;
  }

  @Override
  public final String toString() {
    String result = "ListManager=[ _baseholder=" + this.baseHolder;
    result = result + "; _listAll.size=" + this.movelets.size();
    result = result + "; _currentPerformManager=" + this.currentSession;
    result = result + "]";
    return result;
  }
}
