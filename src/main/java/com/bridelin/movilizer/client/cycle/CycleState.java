/*
 * Keeps a tree of cycle states, each holding the parameter mask and values it was entered with, a
 * ReplyCache, its finalized child states and at most one uncommitted working copy.
 * pushWorkingCycle enters a sub-cycle by building the child's values from this state's values and
 * copying a matching finalized child if there is one. commitWorkingCycle then moves that working
 * copy into the child list, while rollbackWorkingCycle drops it. findReply merges the working
 * copy, the children and the own cache, keeps the valid reply with the highest query count, and
 * loads from storage only when nothing was found. Consistency checks run only when the config
 * supplies a logger.
 */
package com.bridelin.movilizer.client.cycle;

import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.dataaccess.DataaccessManager;
import com.bridelin.movilizer.client.model.Question;
import com.bridelin.movilizer.client.model.Reply;
import com.bridelin.util.StringUtils;

import java.util.Enumeration;
import java.util.Vector;

/**
 * State of a question cycle: its parameters, the replies cached for it and
 * its child cycles. This is NOT thread safe.
 */
public final class CycleState {
	/**
	 * Finalized child states, each with its own parameter set; persistRepliesInternal empties this
	 * list after persisting.
	 */
	private final Vector childStates;
	/**
	 * Uncommitted child made by pushWorkingCycle; null when there is none, and in debug mode a
	 * second push before commit or rollback throws.
	 */
	private CycleState workingCopy;
	private final DataaccessManager questions;
	/**
	 * Fixed at creation; in debug mode pushCycle and pushReplies compare these against an existing
	 * child before reusing it.
	 */
	private final short initQNum;
	private final short prevQNum;
	private final short qCount;
	private final short qCountNorm;
	/**
	 * Null only for the root; isRoot, getDepth and findExitState walk this chain.
	 */
	private final CycleState parent;

	// The set of parameters used to enter to this cycle.
	// It's represented as two data structures:
	// * a bitmask, where set bits indicate fields defined in _paramValues;
	// * for each paramaters 0..63, it's value.
	private final long paramMask;
	/**
	 * Indexed 0..63 by bit position in paramMask; only slots whose bit is set are meaningful.
	 */
	private final byte[][] paramValues;

	// Whether debug logging and consistency checks are enabled.
	private final boolean debug;

	/**
	 * Cache for replies received for this cycle.
	 */
	private final ReplyCache replies;

	// our local logger
	private final Logger logger;
	/**
	 * Passed on to every child and copy, so the whole tree shares one logger and debug setting.
	 */
	private final AppConfig config;

	/**
	 * Create a fresh and new CycleState, without childStates.
	 */
	public CycleState(DataaccessManager questions, short initQNum, short prevQNum, short qCount, short qCountNorm, CycleState parent,
			byte[][] paramValues, long paramMask, AppConfig config) {
		childStates = new Vector();
		workingCopy = null;
		this.questions = questions;
		this.initQNum = initQNum;
		this.prevQNum = prevQNum;
		this.qCount = qCount;
		this.qCountNorm = qCountNorm;
		this.parent = parent;
		this.paramMask = paramMask;
		if (paramValues == null) {
			// One slot per bit of the long mask.
			this.paramValues = new byte[64][];
		} else {
			this.paramValues = paramValues;
		}
		this.config = config;
		logger = config.getLogger();
		replies = new ReplyCache(questions, config);
		// With no logger, every debug-guarded consistency check in this class is skipped.
		debug = logger != null;
		if (debug && prevQNum == 0) {
			throw new IllegalArgumentException("prevQNum must not be null!");
		}
	}

	/**
	 * Copies the given state, its finalized child states and its replies
	 * under the given parent.
	 */
	private CycleState(CycleState source, CycleState parent, AppConfig config) {
		this.childStates = new Vector();
		this.workingCopy = null;
		this.config = config;
		logger = config.getLogger();
		debug = logger != null;
		questions = source.questions;
		initQNum = source.initQNum;
		prevQNum = source.prevQNum;
		qCount = source.qCount;
		qCountNorm = source.qCountNorm;
		this.parent = parent;
		paramMask = source.paramMask;
		// The values array is shared with the source, not copied.
		paramValues = source.paramValues;
		if (paramValues == null && debug) {
			throw new NullPointerException("_paramValues are null");
		}
		{
			// Deep-copies each finalized child with this copy as its parent, so the copy's child
			// list is independent of the source's.
			for (int i = 0, size = source.childStates.size(); i < size; ++i) {
				final CycleState child = (CycleState) source.childStates.elementAt(i);
				childStates.addElement(new CycleState(child, this, config));
			}
		}
		replies = new ReplyCache(questions, config, source.replies);
		// The source's working copy is never copied, because this copy's workingCopy stays null.
		if (debug && source.workingCopy != null) {
			throw new RuntimeException("Child should not have workingcopy");
		}
	}

	/**
	 * Keeps the source's parent, so a copied child made by pushCycle hangs under the same state
	 * without being in its childStates.
	 */
	private CycleState(CycleState source, AppConfig config) {
		this(source, source.parent, config);
	}

	/**
	 * Linear search; returns the first child whose values match on the bits of mask according to
	 * Reply.matchesMask, or null.
	 */
	private CycleState findChild(long mask, byte[][] values) {
		for (Enumeration en = childStates.elements(); en.hasMoreElements();) {
			CycleState child = (CycleState) en.nextElement();
			if (Reply.matchesMask(mask, values, child.paramValues)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Creates the child state for the given parameters, as a copy of an
	 * existing matching child if there is one.
	 */
	private CycleState pushCycle(short newInitQNum, short newPrevQNum, short newQCount, short newQCountNorm, long mask,
			byte[][] values) {
		try {
			// A parameter bit may be set only once along the path, so any overlap means the
			// parameter was already pushed.
			if (debug && (paramMask & mask) != 0L) {
				throw new IllegalStateException("Mask does not match, parameter already pushed: " + mask + ", " + paramMask
						+ ", " + newInitQNum + ", " + newPrevQNum);
			}
			// Example: paramMask 0b01 and mask 0b10 give the child mask 0b11.
			final long childMask = paramMask | mask;
			final CycleState existingChild = findChild(childMask, values);
			final CycleState childState;
			if (existingChild != null) {
				if (debug) {
					if (existingChild.initQNum != newInitQNum) {
						throw new IllegalStateException("initQNum does not match initQNum=" + newInitQNum
								+ ", childState._initQNum=" + existingChild.initQNum);
					}
					if (existingChild.prevQNum != newPrevQNum) {
						throw new IllegalStateException("prevQNum does not match prevQNum=" + newPrevQNum
								+ ", childState._prevQNum=" + existingChild.prevQNum);
					}
					if (existingChild.qCountNorm != newQCountNorm) {
						throw new IllegalStateException("_qCountNorm does not match qCountNorm=" + newQCountNorm
								+ ", childState._initQNum=" + existingChild.qCountNorm);
					}
				}
				// The existing child is copied, not reused, so edits on the working copy leave the
				// finalized child unchanged until commit replaces it.
				childState = new CycleState(existingChild, config);
			} else {
				// The new child is not added to childStates here; pushWorkingCycle keeps it as the
				// working copy.
				childState = new CycleState(questions, newInitQNum, newPrevQNum, newQCount, newQCountNorm, this, values, childMask,
						config);
			}
			if (logger != null) {
				logger.logMessage("CycleState", "pushCycle() this=" + this + ": " + childState);
			}
			return childState;
		} catch (Exception e) {
			final Long muid = new Long(questions.getMovelet().getMuid());
			throw new ProtocolException((short) 230, toString() + "/" + newInitQNum + "/" + newPrevQNum + "/" + mask + "/", e,
					(byte) 3, muid);
		}
	}

	/**
	 * Picks the valid reply with the greater query count; the first one wins
	 * on equal counts.
	 */
	private Reply pickReply(Reply first, Reply second) {
		// Invalid replies count as absent.
		if (first != null && !first.isValid()) {
			first = null;
		}

		if (second != null && !second.isValid()) {
			second = null;
		}

		if (first == null) {
			return second;
		} else if (second == null) {
			return first;
		}

		// unseal if we have to do something with this reply
		first.unseal(questions.getCryptoProvider());
		second.unseal(questions.getCryptoProvider());

		// Example: counts 3 and 5 return second; 4 and 4 return first.
		if (first.getQueryCta() >= second.getQueryCta()) {
			return first;
		} else {
			return second;
		}

	}

	/**
	 * Invalidates the own cache, then recurses into each finalized child with the same arguments;
	 * the working copy is not visited.
	 */
	private void invalidateRepliesInternal(short maxQCount, long mask, boolean returnMatchingSubCycles) {
		if (logger != null) {
			logger.logMessage("CycleState", "invalidateRepliesInternal(maxQCount=" + maxQCount + ", " + mask + ") " + toString());
		}
		replies.invalidate(maxQCount, mask, returnMatchingSubCycles);

		// ask the childStates to invalidate too
		for (Enumeration en = childStates.elements(); en.hasMoreElements();) {
			final CycleState child = (CycleState) en.nextElement();
			child.invalidateRepliesInternal(maxQCount, mask, returnMatchingSubCycles);
		}
	}

	/**
	 * Preconditions: no working copy
	 */
	private void pushReplies(Reply[] replyList) {
		// Every state receives the whole list and keeps only the replies that belong to it or to a
		// direct sub-cycle.
		for (int i = replyList.length - 1; i >= 0; --i) {
			final Reply reply = replyList[i];
			reply.unseal(questions.getCryptoProvider());
			final short queryNum = reply.getQueryNum();
			final Question question = questions.getQuestion(queryNum);
			final long pageMask = question.getPageMask();
			final long cpageUse = question.getOtherPageUse();
			// Mask -1 requires all slots to match, so the reply belongs to this state and is
			// fetched into the own cache.
			if (reply.matchesPids(-1L, paramValues)) {
				replies.fetchReply(queryNum, paramValues, true);
			} else if (pageMask != 0L && cpageUse == paramMask && reply.matchesPids(cpageUse, paramValues)) {
				final short pageNum = reply.getPageNum();
				final short queryCta = reply.getQueryCta();
				final short queryCtn = reply.getQueryCtn();
				final byte[][] pidBlocks = reply.getPidBlocks();
				if (debug) {
					if ((paramMask & pageMask) != 0) {
						throw new RuntimeException("Mask does not match, parameter already pushed: " + pageMask + ", " + paramMask + ", "
								+ queryNum + ", " + pageNum);
					}
					if (workingCopy != null) {
						throw new RuntimeException("BOoom!");
					}
				}

				// The child mask adds the question's page bits to this state's mask.
				final long childMask = pageMask | paramMask;
				CycleState childState = null;

				// check whether maybe the cycle already exists!
				childState = findChild(childMask, pidBlocks);

				if (childState != null) {
					if (debug) {
						if (childState.initQNum != queryNum) {
							throw new RuntimeException("initQNum does not match initQNum=" + queryNum + ", childState._initQNum="
									+ childState.initQNum);
						}
						if (childState.prevQNum != pageNum) {
							throw new RuntimeException("prevQNum does not match prevQNum=" + pageNum + ", childState._prevQNum="
									+ childState.prevQNum);
						}
					}
				} else {
					// A new child is keyed by the reply's pid blocks, entered at the question with
					// the reply's page number and counts, and added straight to the finalized
					// children.
					childState = new CycleState(questions, queryNum, pageNum, queryCta, queryCtn, this, pidBlocks, childMask,
							config);
					childStates.addElement(childState);
				}
				if (logger != null) {
					logger.logMessage("CycleState", "pushCycle() this=" + this + ": " + childState);
				}
				// The child filters the same list again, so nested cycles are rebuilt recursively.
				childState.pushReplies(replyList);
			}
		}
	}

	/**
	 * Copies the current values and puts the same array into every slot whose bit is set; example:
	 * mask 0b100 replaces slot 2 only.
	 */
	private byte[][] buildParamValues(long mask, byte[] value) {
		byte[][] result = new byte[64][];
		long bit = 1L;
		for (int i = 0; i < 64; i++, bit <<= 1) {
			if ((bit & mask) != 0) {
				result[i] = value;
			} else {
				result[i] = paramValues[i];
			}
		}
		return result;
	}

	private Reply findReply(short queryNum, boolean loadIfMissing) {
		// Non-positive query numbers have no reply.
		if (queryNum <= 0) {
			return null;
		}

		try {
			Reply result = null;

			// The working copy and the children are searched without loading; only this state may
			// load.
			if (workingCopy != null) {
				result = pickReply(null, workingCopy.findReply(queryNum, false));
			}

			for (Enumeration en = childStates.elements(); en.hasMoreElements();) {
				CycleState child = (CycleState) en.nextElement();
				result = pickReply(result, child.findReply(queryNum, false));
			}

			// The own cache is consulted last, so on equal counts a reply from the working copy or
			// a child wins.
			result = pickReply(result, replies.fetchReply(queryNum, paramValues, false));

			// didn't find something within all references above -> load
			// replies
			if (result == null && loadIfMissing) {
				// Storage is consulted only when nothing was found in memory and the caller asked
				// for it; the best valid loaded reply is kept.
				final Reply[] loaded = replies.loadReplies(queryNum, paramMask, paramValues);

				if (loaded != null) {
					for (int i = 0, length = loaded.length; i < length; i++) {
						result = pickReply(result, loaded[i]);
					}
				}
			}
			return result;
		} catch (Exception e) {
			// Failures are wrapped as ProtocolException 231.
			final Long muid = new Long(questions.getMovelet().getMuid());
			throw new ProtocolException((short) 231, toString() + '/' + queryNum, e, (byte) 3, muid);
		}
	}

	/**
	 * Preconditions: no working copy
	 */
	private void persistRepliesInternal() {
		if (debug) {
			if (logger != null) {
				logger.logMessage("CycleState", this + ".persistRepliesInternal()");
			}
			if (workingCopy != null) {
				throw new IllegalStateException("persist should be called after commit, workingcopy must be null");
			}
		}

		// Now we persist our own replies
		replies.persistReplies();

		for (Enumeration en = childStates.elements(); en.hasMoreElements();) {
			CycleState child = (CycleState) en.nextElement();
			child.persistRepliesInternal();
		}
		// the child states are discarded
		childStates.removeAllElements();
	}

	/**
	 * Walks up to the first state whose parameter mask is contained in the
	 * given target mask.
	 */
	public final CycleState findExitState(long targetMask) {

		CycleState newCycleState = this;

		// Climbs while the state's mask has bits outside the target; example: mask 0b11 with
		// target 0b01 moves up, and a parent with mask 0b01 stops there.
		while ((newCycleState.paramMask & targetMask) != newCycleState.paramMask) {
			newCycleState = newCycleState.parent;
			if (newCycleState == null && debug) {
				throw new RuntimeException("Invalid cycle exit: newCycleState=null, targetMask=" + targetMask);
			}
		}

		return newCycleState;
	}

	public final CycleState pushWorkingCycle(short newInitQNum, short newPrevQNum, short newQCount, short newQCountNorm, long mask,
			byte[] value) {

		if (debug && workingCopy != null) {
			throw new IllegalStateException("A workingcopy already exists: " + workingCopy);
		}

		// The given value is set for every bit of mask on top of this state's values.
		final byte[][] values = buildParamValues(mask, value);
		workingCopy = pushCycle(newInitQNum, newPrevQNum, newQCount, newQCountNorm, mask, values);
		return workingCopy;
	}

	/**
	 * @return null or the matching reply
	 */
	public final Reply getReply(short queryNum) {
		return replies.fetchReply(queryNum, paramValues, true);
	}

	public final short findReplyQNum(short queryNum) {
		Reply reply = findReply(queryNum, true);
		// Returns -1 when no reply is found.
		return reply != null ? reply.getQueryCtn() : -1;
	}

	public final short getQCountNorm() {
		return qCountNorm;
	}

	public final short findPrevQNum(short queryNum) {
		try {
			final Reply reply = findReply(queryNum, true);
			short res;
			if (reply != null) {
				// Unsealed before the page number is read.
				reply.unseal(questions.getCryptoProvider());
				res = reply.getPageNum();
				if (debug && res == 0) {
					throw new IllegalStateException("prevQNum is 0: " + reply);
				}
			} else {
				// Returns -2 when no reply is found.
				res = -2;
			}
			return res;
		} catch (Exception e) {
			final Long muid = new Long(questions.getMovelet().getMuid());
			// Failures are wrapped as ProtocolException 232.
			throw new ProtocolException((short) 232, toString() + '/' + queryNum, e, (byte) 3, muid);
		}
	}

	/**
	 * Persists the replies of this state and of all its child states and
	 * discards the child states.
	 * 
	 * @return true if we were able to persist ourselfs.
	 */
	public final boolean persistReplies() {
		if (debug) {
			logger.logMessage("CycleState", "persistReplies() " + this);
		}

		final boolean persisted;
		// A non-root state persists nothing and returns false.
		if (isRoot()) {
			// Only the root is allowed to persist the replies
			persistRepliesInternal();
			persisted = true;
		} else {
			persisted = false;
		}
		return persisted;
	}

	public final short getInitQNum() {
		return initQNum;
	}

	public final void rollbackWorkingCycle(CycleState childState) {
		if (debug) {
			if (workingCopy != childState) {
				throw new IllegalArgumentException("given childState must match internal workingstate for rollback: " + childState + " == "
						+ workingCopy);
			}
			logger.logMessage("CycleState", "rollbackWorkingCycle(" + workingCopy + ")");
		}
		// The working copy and its replies are discarded; the finalized children stay as they
		// were.
		workingCopy = null;
	}

	public final void addReplies(Reply reply, boolean wasAddedByBackgroundTask) {
		short queryNum = reply.getQueryNum();

		// debug only - developer mistakes checks
		if (logger != null) {
			logger.logMessage("CycleState", "addReplies(questionID=" + queryNum + ", replyContainer=" + reply + ") "
					+ toString());

			// developer mistake
			Question question = questions.getQuestion(queryNum);
			if (paramMask != question.getPageUse()) {
				throw new Error("Parammask of Reply is not matching CycleState: " + "_paramMask=" + paramMask + ", question=" + question
						+ ", _paramValues=" + StringUtils.arrayToString(paramValues));
			}

			// developer mistake: wrong replyContainer handed over.
			if (!reply.matchesPids(-1L, paramValues)) {
				throw new IllegalArgumentException("Parametervalues not matching: " + "_paramValues=" + paramValues + ", replyContainer="
						+ reply);
			}
		}

		if (wasAddedByBackgroundTask) {
			// When a background task replaces a reply, the currently cached one is first
			// registered as deleted.
			final Reply existingReply = replies.fetchReply(queryNum, paramValues, true);
			replies.addDeletedReply(existingReply);
		}

		replies.putReply(reply);
	}

	public final void invalidateReplies(short maxQCount, boolean returnMatchingSubCycles) {
		if (logger != null) {
			logger.logMessage("CycleState", "invalidateReplies(maxQCount=" + maxQCount + ") " + toString());
		}
		// Rebuilds child states from the replies fetched up to maxQCount for this state's
		// parameters, then invalidates the whole subtree with this state's mask.
		pushReplies(questions.fetchReplies(paramMask, paramValues, maxQCount));
		invalidateRepliesInternal(maxQCount, paramMask, returnMatchingSubCycles);
	}

	public final byte[] getParamValue(int index) {
		return paramValues[index];
	}

	public final short getPrevQNum() {
		return prevQNum;
	}

	public final String toString() {
		return "CycleState=[" + "_paramMask=" + paramMask + ", _initQNum=" + initQNum + ", _prevQNum=" + prevQNum + ", _paramValues="
				+ StringUtils.arrayToStringSkipping(paramValues, false) + ", _childStateWorkingCopy=" + (workingCopy != null)
				+ ", _childStatesFinalized=" + childStates.size() + ", replyState=" + replies + "]";
	}

	public final byte[][] getParamValues() {
		return this.paramValues;
	}

	/**
	 * Commits the working copy (recursively) and makes it a child state,
	 * replacing an existing child with the same parameters.
	 */
	public final void commitWorkingCycle() {
		if (logger != null) {
			logger.logMessage("CycleState", "commitWorkingCycle(" + workingCopy + ")");
		}
		if (workingCopy != null) {
			// Removing a child with the same parameters keeps at most one child per parameter set.
			CycleState existingChild = findChild(workingCopy.paramMask, workingCopy.paramValues);
			if (existingChild != null) {
				childStates.removeElement(existingChild);
			}
			// The working copy's own working copy is committed first, so the whole pushed chain
			// becomes finalized.
			workingCopy.commitWorkingCycle();
			childStates.addElement(workingCopy);
			workingCopy = null;
		}
	}

	public final boolean isRoot() {
		return parent == null;
	}

	/**
	 * Counts parent links; the root has depth 0.
	 */
	public final int getDepth() {
		if (isRoot()) {
			return 0;
		} else {
			return this.parent.getDepth() + 1;
		}
	}

	public final CycleState getParent() {
		return this.parent;
	}
}
