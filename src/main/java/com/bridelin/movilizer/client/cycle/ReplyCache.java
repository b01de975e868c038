/*
 * Buffers replies in memory by question number and writes them back to the data access store in
 * one batch. fetchReply serves cached replies and can pull a missing one from the store. putReply
 * and invalidate replace entries, and addDeletedReply queues old ones. persistReplies then removes
 * the queued replies, inserts every cached one and empties both collections. Most consistency
 * checks run only while a logger is configured.
 */
package com.bridelin.movilizer.client.cycle;

import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.dataaccess.DataaccessManager;
import com.bridelin.movilizer.client.model.Reply;
import com.bridelin.movilizer.client.model.ReplyItem;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps at most one Reply per question number, keyed by Short, until persistReplies writes them.
 * Replies to delete are queued separately.
 */
public final class ReplyCache {

	private final Hashtable replyCache = new Hashtable();
	private final Vector deletedReplies = new Vector();

	private final Logger logger;

	private final DataaccessManager store;

	public ReplyCache(DataaccessManager store, AppConfig cfg) {
		this.logger = cfg.getLogger();
		this.store = store;
	}

	public ReplyCache(DataaccessManager store, AppConfig cfg, ReplyCache other) {
		this.logger = cfg.getLogger();
		this.store = store;
		ArrayUtils.merge(other.deletedReplies, this.deletedReplies);
		ArrayUtils.copyEntries(other.replyCache, this.replyCache);
	}

	private final void logReply(Reply reply, String method) {
		if (logger != null) {
			logReplies(new Reply[] { reply }, method);
		}
	}

	private final void logReplies(Reply[] arr, String method) {
		if (logger != null) {
			// Each reply goes on its own tab-indented line under the method label; a null reply,
			// which fetchReply can pass, prints as null.
			StringBuffer buf = new StringBuffer(method);
			if (arr != null) {
				int len = arr.length;
				for (int i = 0; i < len; i++) {
					buf.append("\n\t\t" + arr[i]);
				}
			}
			logger.logMessage("ReplyState", buf.toString());
		}
	}

	private void checkDuplicates(Reply reply) {
		if (logger != null) {
			ReplyItem[] arr = reply.getEntries();
			if (arr != null) {
				int len = arr.length;
				Hashtable checksum = new Hashtable();
				for (int i = 0; i < len; i++) {
					ReplyItem newValue = arr[i];
					// Two entries collide when they share an answer id and check key, e.g. answer
					// 4 appearing twice in one reply with the same check-key bytes.
					String key = newValue.getAnswerId() + "," + StringUtils.bytesToString(newValue.getCheckKey());
					if (checksum.containsKey(key)) {
						throw new IllegalStateException("Reply already exists: new=" + newValue + " " + System.identityHashCode(newValue) + "(" + newValue.getClass() + ")   old=" + checksum.get(key) + " " + System.identityHashCode(checksum.get(key)) + "(" + checksum.get(key).getClass() + "),  replies=" + StringUtils.toStringSafe(reply));
					} else {
						checksum.put(key, newValue);
					}
				}
			}
		}
	}

	public final Reply fetchReply(short questionNumber, byte[][] pidBlocks, boolean allowDbLoad) {
		Short key = new Short(questionNumber);
		Reply reply = (Reply) replyCache.get(key);
		// On a cache miss, the store is queried with invalidation level -1 only if allowDbLoad is
		// set; otherwise the null from the cache is returned.
		if ((reply == null) && allowDbLoad) {
			final Reply[] replyArr = loadReplies(questionNumber, -1L, pidBlocks);
			// With a logger, finding more than one stored reply for the question is an error;
			// without one, the first result is used.
			if ((logger != null) && (replyArr.length > 1)) {
				throw new IllegalStateException("Multiple ReplyContainers found: " + StringUtils.arrayToString(replyArr));
			}
			if (replyArr.length == 0) {
				// An empty load returns null and caches nothing, so the next call queries the
				// store again.
				return null;
			} else {
				reply = replyArr[0];
				replyCache.put(key, reply);
			}
		}
		logReply(reply, "fetchReplies");
		return reply;
	}

	public final void persistReplies() {
		if (logger != null) {
			logger.logMessage("ReplyState", this + ".persistReplies()");
		}


		if (logger != null) {
			Vector v = this.deletedReplies;
			if (logger != null){
				final Reply[] replies = new Reply[v.size()];
				v.copyInto(replies);
				logReplies(replies, "Deleting Replies");
			}
		}
		// Deletions reach the store before the inserts, so a reply that invalidate replaced is
		// removed before its successor is added.
		store.removeReplies(this.deletedReplies);
		deletedReplies.removeAllElements();		

		for (final Enumeration e = replyCache.elements(); e.hasMoreElements(); ) {
			final Reply r = (Reply) e.nextElement();
			if (logger != null) {
				logReply(r, "Inserting Replies");
				checkDuplicates(r);
			}
			store.addReply(r);	
		}
		
		// Because the cache is cleared here, a second call with no new puts inserts nothing.
		replyCache.clear();


	}

	public final void addDeletedReply(Reply reply) {
		if (reply != null) {
			deletedReplies.addElement(reply);
		}
	}

	public final void invalidate(short maxQCount, long invalidationLevel, boolean keepForOldLevel){
		// iterate over a copy of the keys, entries are replaced inside the loop
		for (final Enumeration enumeration = ArrayUtils.copyEnumeration(replyCache.keys()); enumeration.hasMoreElements(); ) {
			final Object key = enumeration.nextElement();    
			final Reply reply = (Reply) replyCache.get(key);

			// A reply is invalidated once its query count reaches maxQCount; with maxQCount 3, a
			// count of 3 triggers it and a count of 2 does not.
			if (reply.getQueryCtn() >= maxQCount){
				final Reply changedReply = reply.copyWithInvalidId(invalidationLevel);
				// A null copy leaves the reply cached unchanged and queues nothing for deletion.
				if (changedReply != null){

					if (logger != null) {
						String text = "Old Replies before Invalidation " +
						"   maxQCount=" + maxQCount + "; invalidationLevel=" + invalidationLevel;
						logReply(reply, text);
						text = "New Replies after Invalidation " +
						"    maxQCount=" + maxQCount + "; invalidationLevel=" + invalidationLevel;
						logReply(changedReply, text);
					}
					// The old reply is queued for deletion only when keepForOldLevel is set;
					// otherwise it is simply replaced in the cache.
					if (keepForOldLevel){
						addDeletedReply(reply);
					}
					replyCache.put(key, changedReply);
				}
			}
		}
	}

	public final Reply[] loadReplies(short questionID, final long invalidationLevel, byte[][] pidBlocks) {
		// The check also rejects zero, and it runs only when a logger is configured.
		if ((logger != null) && (questionID <= 0)) {
			throw new IllegalArgumentException("QuestionID may not be <0! (qid=" + questionID + ")");
		}
		final Reply[] reply = store.fetchReplies2(questionID, invalidationLevel, pidBlocks);
		logReplies(reply, "fetchRepliesLoad");
		return reply;
	}

	public final void putReply(Reply reply) {
		if ((logger != null) && (reply == null)) {
			throw new NullPointerException("newReplies is null");
		}
		// The key is the question number taken from the reply, so putting a second reply for the
		// same question replaces the first.
		short qid = reply.getQueryNum();
		Short key = new Short(qid);

		if ((logger != null) && (reply != null) && (reply.getEntries() != null) && (reply.getEntries().length == 0)) {
			logger.logMessage("ReplyState", "Replies are not null and empty!");
		}
		checkDuplicates(reply);
		replyCache.put(key, reply);
	}

	public final String toString() {
		return "_replies=" + replyCache.size() + ", _deletedReplies=" + deletedReplies.size();
	}


}
