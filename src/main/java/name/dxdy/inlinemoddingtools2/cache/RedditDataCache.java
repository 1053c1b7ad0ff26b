/*
 * Keeps reddit moderation data in one process-wide map of expiring entries: modqueue ids, single
 * comments and submissions, submission comment trees, and each subreddit's Toolbox usernotes and
 * config. Each fetch method looks in the map first and answers the caller at once on a valid hit.
 * On a miss it starts an AsyncTask whose doInBackground talks to reddit through the client from
 * AuthManager, and whose onPostExecute caches the result and then calls the callback. Modqueue
 * refreshes also go out to named listeners. The map is guarded by locking on itself, the listener
 * list by locking on the list, and usernotes pages carry a base64, deflated JSON "blob" that is
 * expanded into a "data" field when loaded.
 */
package name.dxdy.inlinemoddingtools2.cache;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Optional;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import name.dxdy.inlinemoddingtools2.AuthManager;
import name.dxdy.inlinemoddingtools2.models.RedditCommentContribution;
import name.dxdy.inlinemoddingtools2.models.RedditContribution;
import name.dxdy.inlinemoddingtools2.models.RedditSubmissionContribution;
import name.dxdy.inlinemoddingtools2.models.ToolboxCustomNoteType;
import name.dxdy.inlinemoddingtools2.models.removalreasons.RemovalReasons;

import net.dean.jraw.RedditClient;
import net.dean.jraw.http.NetworkException;
import net.dean.jraw.http.RestRequest;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.http.SubmissionRequest;
import net.dean.jraw.managers.AccountManager;
import net.dean.jraw.managers.WikiManager;
import net.dean.jraw.models.Comment;
import net.dean.jraw.models.CommentNode;
import net.dean.jraw.models.CommentSort;
import net.dean.jraw.models.FlairTemplate;
import net.dean.jraw.models.Listing;
import net.dean.jraw.models.PublicContribution;
import net.dean.jraw.models.Submission;
import net.dean.jraw.models.Thing;
import net.dean.jraw.models.WikiPage;
import net.dean.jraw.models.meta.SubmissionSerializer;

// A caching reddit data provider, with listeners and all that jazz.
public class RedditDataCache {
  /**
   * Registered listeners, told whenever the modqueue is refetched or an id is removed from it.
   * addListener keeps the names unique, and every access locks on this list.
   */
  private final List<ModqueueUpdateListener> listeners = new ArrayList<>();
  /**
   * Fullnames the user has marked as seen. saveSeen and loadSeen persist them as one comma-joined
   * preference string, and markSeen trims them.
   */
  private Set<String> seenIds = new HashSet<>();

  /**
   * All cached entries by key: a contribution's fullname, "modqueue", "ccc_..." tree keys,
   * "toolbox_config_r_<sub>" and "toolbox_usernotes_r_<sub>". Every read and write locks on this
   * map.
   */
  private final Map<String, CacheEntry> entries = new HashMap<>();

  /**
   * Created on first use by getInstance.
   */
  private static RedditDataCache instance = null;

  /**
   * Building the singleton starts a modqueue fetch with a listener that ignores the result. The
   * first getInstance call therefore begins loading the queue, and the queue is cached when that
   * fetch completes.
   */
  private RedditDataCache() {
    // Kick off an initial modqueue load.
    fetchModqueue(new ModqueueUpdateListener() {
      @Override
      public void onUpdate(ModqueueEntry entry) {}

      @Override
      public void onError() {}

      @Override
      public String getName() {
        return "RedditDataProvider";
      }
    });
  }

  /**
   * Synchronized so that callers racing on the first call still share one instance.
   */
  public static synchronized RedditDataCache getInstance() {
    if (instance==null) {
      instance = new RedditDataCache();
    }

    return instance;
  }

  /**
   * Returns an entry only if its time-to-live has not run out. An expired entry is removed from
   * the map as it is found. The read and the removal take the lock separately.
   */
  public Optional<CacheEntry> getValidEntry(String key) {
    CacheEntry entry;
    synchronized (entries) {
      entry = entries.get(key);
    }

    if (entry==null) return Optional.absent();

    if (entry.isExpired()) {
      synchronized (entries) {
        entries.remove(key);
      }
      return Optional.absent();
    }

    return Optional.of(entry);
  }

  /**
   * Unlike getValidEntry, this returns expired entries too. fetchUsernotes needs that so it can
   * still compare a stale entry's revision.
   */
  public Optional<CacheEntry> getEntry(String key) {
    synchronized (entries) {
      CacheEntry entry = entries.get(key);
      return entry == null ? Optional.<CacheEntry>absent() : Optional.of(entry);
    }
  }

  /**
   * An entry expires once the current time passes its creation time (or last refresh) plus
   * ttlMillis. For example, an entry created at 1000 ms with a ttl of 30000 counts as expired from
   * 31001 ms on.
   */
  public abstract class CacheEntry {
    protected long timestamp     = System.currentTimeMillis();
    protected long ttlMillis     = 0;

    public CacheEntry(long ttlMillis) {
      this.ttlMillis = ttlMillis;
    }

    public boolean isExpired() {
      return (System.currentTimeMillis() > timestamp + ttlMillis);
    }

    /**
     * Starts the ttl window again without changing the contents. It is used when a usernotes
     * revision check finds the wiki page unchanged.
     */
    public void refresh() {
      this.timestamp = System.currentTimeMillis();
    }
  }

  /**
   * Stored under the contribution's own id, so a later cacheContribution for the same id replaces
   * it. Each entry lives for 80000 ms.
   */
  public class ContributionEntry extends CacheEntry {
    private RedditContribution contribution = null;
    public ContributionEntry(RedditContribution contribution) {
      super(80000); // Short-lived.
      this.contribution = contribution;
    }

    public RedditContribution getContribution() { return contribution; }

    public String getId() {
      return contribution.getId();
    }
  }

  // A null focus gives the same key as an empty one.
  public static String buildKey(String submissionId, String focusId, int context, int depth, int limit) {
    // The focus goes between depth and limit, not in parameter order. For example, ("t3_abc",
    // "t1_xyz", 10000, 9, 60) gives "ccc_t3_abc_10000_9_t1_xyz_60".
    return "ccc_"+submissionId+"_"+Integer.toString(context)+"_"+Integer.toString(depth)+"_"+(focusId==null?"":focusId)+"_"+Integer.toString(limit);
  }

  /**
   * Wraps the contribution and stores it under its id, replacing any earlier entry. For a comment
   * whose new copy has no submission title, the title from the entry it replaces is copied over
   * first. The title is therefore not lost when a comment is re-fetched through a listing that
   * omits it.
   */
  public ContributionEntry cacheContribution(RedditContribution contribution) {
    ContributionEntry entry = new ContributionEntry(contribution);
    synchronized (entries) {
      if (contribution instanceof RedditCommentContribution) {
        // This relies on contribution ids being keys that only ContributionEntry values use, so
        // the entry found here can be cast.
        ContributionEntry prevEntry = (ContributionEntry)entries.get(entry.getId());
        if (prevEntry!=null) {
          // Check for transferable data.
          String prevTitle = ((RedditCommentContribution)prevEntry.getContribution()).getSubmissionTitle();
          if (prevTitle!=null) {
            Comment comment = (Comment)contribution.getContribution();
            if (comment.getSubmissionTitle()==null || comment.getSubmissionTitle().isEmpty()) {
              ((RedditCommentContribution)contribution).setSubmissionTitle(prevTitle);
            }
          }
        }
      }
      // The lookup and the put happen under one lock, so carrying over the title and replacing the
      // entry form a single step.
      entries.put(entry.getId(), entry);
    }
    return entry;
  }

  /**
   * Replaces the single modqueue entry, which gives a fresh 30-second window.
   */
  public ModqueueEntry cacheModqueue(List<String> fullnames) {
    ModqueueEntry modqueue = new ModqueueEntry(fullnames);
    synchronized (entries) {
      entries.put(modqueue.getCacheKey(), modqueue);
    }
    return modqueue;
  }
  /**
   * A null node records that the subreddit has no usernotes page. That entry has isLoaded false
   * and revision "", and the revision argument is ignored.
   */
  public UsernotesEntry cacheUsernotes(String subreddit, JsonNode node, String revision) {
    UsernotesEntry usernotes = node == null
        ? new UsernotesEntry(subreddit, false) : new UsernotesEntry(subreddit, node, revision);
    synchronized (entries) {
      entries.put(usernotes.getCacheKey(), usernotes);
    }
    return usernotes;
  }

  /**
   * The config JSON is parsed in ToolboxConfigEntry's constructor, before the map lock is taken.
   */
  public ToolboxConfigEntry cacheToolboxConfig(String subreddit, JsonNode node, String revision) {
    ToolboxConfigEntry toolbox = new ToolboxConfigEntry(subreddit, node, revision);
    synchronized (entries) {
      entries.put(toolbox.getCacheKey(), toolbox);
    }
    return toolbox;
  }

  /**
   * The key comes from the entry's own parameters, so fetchSubmissionTree must look it up with the
   * same buildKey arguments.
   */
  public SubmissionTreeEntry cacheSubmission(SubmissionTreeEntry submissionEntry) {
    synchronized (entries) {
      entries.put(submissionEntry.getCacheKey(), submissionEntry);
    }
    return submissionEntry;
  }

  /**
   * Holds the fullname list by reference. removeFromModqueue edits that list in place, so every
   * holder of this entry sees the removals.
   */
  public class ModqueueEntry extends CacheEntry {
    private final List<String> fullnames;

    public ModqueueEntry(List<String> fullnames) {
      super(30000); // short lived (30 seconds)
      this.fullnames = fullnames;
    }
    /**
     * The key is constant, so at most one modqueue entry exists. Callers build a throwaway
     * ModqueueEntry(null) only to read this key.
     */
    public String getCacheKey() { return "modqueue"; }
    public List<String> getIds() { return fullnames; }
  }


  /**
   * On a valid cached queue, the given listener is called at once on the caller's thread.
   * Otherwise refresh runs in the background, and onPostExecute caches each contribution, then the
   * id list, then notifies the given listener and every registered one. A failed load calls
   * onError only on the given listener; registered listeners hear nothing.
   */
  public void fetchModqueue(final ModqueueUpdateListener listener) {
    Optional<CacheEntry> entry = getValidEntry(new ModqueueEntry(null).getCacheKey());
    if (entry.isPresent()) {
      listener.onUpdate((ModqueueEntry) entry.get());
    } else {
      new AsyncTask<Void, Void, List<RedditContribution>>() {
        protected List<RedditContribution> loadModqueue(Void... params) {
          return refresh();
        }
        // The parameter named entries shadows the cache map field, so here it means the fetched
        // list.
        protected void deliverModqueue(List<RedditContribution> entries) {
          if (entries==null) {
            if (listener!=null) {
              listener.onError();
            }
          } else {
            // Cache
            for (RedditContribution contribution : entries) {
              // Contributions are cached before the modqueue entry, so anyone reacting to onUpdate
              // can resolve each id through getContributionEntry.
              cacheContribution(contribution);
            }

            // The ids keep the order of the fetched listing.
            List<String> ids = new ArrayList<String>();
            for (RedditContribution contribution : entries) {
              ids.add(contribution.getId());
            }
            ModqueueEntry modqueue = cacheModqueue(ids);
            // Exceptions from listeners are swallowed, so one failing listener stops neither the
            // others nor the caching already done.
            try {
              if (listener!=null) {
                listener.onUpdate(modqueue);
              }
            } catch (Exception e) {
              // Don't panic.
            }
            synchronized (listeners) {
              // The loop variable shadows the listener parameter. A listener that is both passed
              // in and registered is called twice.
              for (ModqueueUpdateListener listener : listeners) {
                try {
                  listener.onUpdate(modqueue);
                } catch (Exception e) {
                  // Don't panic.
                }
              }
            }
          }
        }

        @Override
        protected List<RedditContribution> doInBackground(Void... params) {
          return loadModqueue();
        }

        @Override
        protected void onPostExecute(List<RedditContribution> fullnames) {
          deliverModqueue(fullnames);
        }
      }.execute();
    }
  }

  /**
   * Does nothing without a valid modqueue entry. Otherwise it removes every occurrence of the
   * fullname and notifies registered listeners, even when nothing matched. The entry's ttl is not
   * reset.
   */
  public void removeFromModqueue(String fullname) {
    if (fullname==null) return;
    Optional<ModqueueEntry> entry = getModqueueEntry();
    if (!entry.isPresent()) return;

    // Edits the cached list itself, which is the same object that getIds hands out.
    for (Iterator<String> iterator = entry.get().getIds().iterator(); iterator.hasNext();) {
      if (fullname.equals(iterator.next())) {
        iterator.remove();
      }
    }

    synchronized (listeners) {
      for (ModqueueUpdateListener listener : listeners) {
        try {
          listener.onUpdate(entry.get());
        } catch (Exception e) {
          // Don't panic.
        }
      }
    }
  }

  /**
   * The cast holds because only cacheModqueue writes under the "modqueue" key.
   */
  public Optional<ModqueueEntry> getModqueueEntry() {
    Optional<CacheEntry> entry = getValidEntry(new ModqueueEntry(null).getCacheKey());
    if (entry.isPresent()) {
      return Optional.of((ModqueueEntry)entry.get());
    }

    return Optional.absent();
  }

  /**
   * The key is a contribution fullname. Casting the result assumes the key belongs to a
   * ContributionEntry.
   */
  public Optional<ContributionEntry> getContributionEntry(String key) {
    Optional<CacheEntry> entry = getValidEntry(key);
    if (entry.isPresent()) {
      return Optional.of((ContributionEntry)entry.get());
    }

    return Optional.absent();
  }

  /**
   * The throwaway entry gets a null node, so its constructor skips parsing and serves only to
   * build the key.
   */
  public Optional<ToolboxConfigEntry> getToolboxConfigEntry(String subreddit) {
    Optional<CacheEntry> entry = getValidEntry(new ToolboxConfigEntry(subreddit, null, null).getCacheKey());
    if (entry.isPresent()) {
      return Optional.of((ToolboxConfigEntry)entry.get());
    }

    return Optional.absent();
  }

  /**
   * Result callback shared by the fetch methods. onSuccess may run at once on a cache hit, or
   * later on the main thread after a fetch.
   */
  public interface Callback<T> {
    public void onFailure();
    public void onSuccess(T entry);
  }

  /**
   * Callback that reports only whether editWikiPage succeeded.
   */
  public interface CompletionCallback {
    public void onFailure();
    public void onSuccess();
  }

  /**
   * A cache hit calls onSuccess synchronously. A fetched comment (or submission, for the removal
   * reasons of one) is cached before delivery. An empty listing or a network error end in onFailure.
   */
  public void fetchComment(final String fullname, final Callback<ContributionEntry> callback) {
    // With a null callback or fullname, this returns without calling anything.
    if (callback==null || fullname==null) return;

    Optional<CacheEntry> entry = getValidEntry(fullname);
    if (entry.isPresent()) {
      callback.onSuccess((ContributionEntry)entry.get());
    } else {
      // Need to fetch.
      new AsyncTask<String, Void, PublicContribution>() {
        // Looks up the thing with this fullname. Any exception, including the thrown empty-listing
        // case, leaves null as the result.
        protected PublicContribution loadComment(String... params) {
          PublicContribution comment = null;
          try {
            RedditClient r = AuthManager.peekInstance().getClient();
            Listing<Thing> things = r.get(fullname);
            // Throwing here sends an empty listing into the same catch as network errors.
            if (things.isEmpty()) throw new IllegalStateException("Nothing found.");
            comment = (PublicContribution)things.get(0);
          } catch (Exception e) {
            // Nothing found.
          }
          return comment;
        }
        protected void deliverComment(PublicContribution comment) {
          if (comment==null) {
            // Problem, alert
            if (!isCancelled()) callback.onFailure();
            return;
          }
          // Anything that is not a Comment is treated as a Submission. The new entry is cached
          // before the callback sees it.
          ContributionEntry entry = cacheContribution(comment instanceof Comment
              ? new RedditCommentContribution((Comment)comment) : new RedditSubmissionContribution((Submission)comment));
          if (!isCancelled() && callback!=null) {
            callback.onSuccess(entry);
          }
        }

        @Override
        protected PublicContribution doInBackground(String... params) {
          return loadComment(params);
        }

        @Override
        protected void onPostExecute(PublicContribution comment) {
          deliverComment(comment);
        }
      }.execute();
    }
  }

  // Depth-first search for the node with the given id.
  private CommentTreeNode findNode(CommentTreeNode node, String id) {
    if (id.equals(node.getId())) return node;
    for (CommentTreeNode child : node.children) {
      CommentTreeNode found = findNode(child, id);
      if (found!=null) return found;
    }
    return null;
  }

  /**
   * Fetches one submission with up to 60 comments sorted by TOP. Both fullname and focus must
   * carry a three-character type prefix, because substring(3) strips it. shouldBustCache forces a
   * network fetch even when a valid tree is cached.
   */
  public void fetchSubmissionTree(final String fullname, final String focus, final Callback<SubmissionTreeEntry> callback, final boolean shouldBustCache) {
    if (callback==null || fullname==null) return;
    final int defaultLimit = 60;
    final int defaultContext = 10000;
    // A comment focus gets depth 9, anything else depth 1. For example, focus "t1_xyz" gives key
    // "ccc_t3_abc_10000_9_t1_xyz_60", and a null focus gives "ccc_t3_abc_10000_1__60".
    final int defaultDepth = focus!=null && focus.startsWith("t1_") ? 9 : 1;

    Optional<CacheEntry> entry = getValidEntry(buildKey(fullname, focus, defaultContext, defaultDepth, defaultLimit));
    if (entry.isPresent() && !shouldBustCache) {
      callback.onSuccess((SubmissionTreeEntry)entry.get());
    } else {
      // Need to fetch.
      new AsyncTask<String, Void, SubmissionTreeEntry>() {
        protected SubmissionTreeEntry loadSubmissionTree(String... params) {
          try {
            RedditClient r = AuthManager.peekInstance().getClient();
            boolean lateLoad = false;
            // For example, "t3_abc" becomes "abc".
            String submissionId = fullname.substring(3);

            SubmissionRequest.Builder request = new SubmissionRequest.Builder(submissionId)
                .context(defaultContext)
                .depth(defaultDepth)
                .limit(defaultLimit)
                .sort(CommentSort.TOP);
            if (focus!=null) {
              request = request.focus(focus.substring(3));
            }
            // Building the SubmissionTreeEntry also caches the submission and every comment in it,
            // through the CommentTreeNode constructors.
            Submission submission  = r.getSubmission(request.build());
            SubmissionTreeEntry submissionEntry = new SubmissionTreeEntry(submission, focus, defaultContext, defaultDepth, defaultLimit);
            if (focus!=null) {
              // Do a late-load of any more children so we get enough children to form a tree.
              Optional<CommentNode> focusNode = submission.getComments().findChild(focus);
              // A late load is needed when the focused comment is missing from the fetched tree,
              // or when reddit left more children unloaded under it.
              if ((focusNode.isPresent() && focusNode.get().getMoreChildren()!=null) || !focusNode.isPresent()) {
                lateLoad = true;
              }
            }

            if (lateLoad) {
              // Fetch the focused comment's permalink directly.
              String path = "r/"+submission.getSubredditName()+"/comments/"+submission.getId()+"/_/"+focus.substring(3)+"/";
              JsonNode rootNode = r.execute(r.request().get().path(path).build()).getJson();
              // The JSON is turned into a Submission with comments and wrapped in a second tree.
              // Building that tree caches every contribution it holds again.
              SubmissionTreeEntry late = new SubmissionTreeEntry(SubmissionSerializer.withComments(rootNode, CommentSort.TOP), focus, defaultContext, defaultDepth, defaultLimit);
              CommentTreeNode lateChildren = findNode(late.getRoot(), focus);
              if (lateChildren==null) throw new IllegalStateException("Couldn't find the requested item in the subtree.");
              CommentTreeNode childTree = findNode(submissionEntry.getRoot(), focus);
              if (childTree==null) {
                // Without the focus in the first tree, the late-loaded tree is used instead.
                submissionEntry = late;
              } else {
                // The focus node in the first tree keeps its own children, and the late-loaded
                // ones that it lacks are appended after them.
                for (CommentTreeNode child : lateChildren.children) {
                  // Duplicates are checked against the whole subtree below the focus, so a late
                  // child already nested anywhere under it is not added again.
                  if (findNode(childTree, child.getId())==null) childTree.children.add(child);
                }
              }
            }
            // Every failure, including the lookup of the late-loaded focus, returns null, which
            // deliverSubmissionTree reports as onFailure. Nothing is cached in that case.
            return submissionEntry;
          } catch (Exception e) {
            return null;
          }
        }
        // On success the entry is cached under its own key before the callback runs.
        protected void deliverSubmissionTree(SubmissionTreeEntry entry) {
          if (entry==null) {
            // Problem, alert
            if (!isCancelled()) callback.onFailure();
            return;
          }
          entry = cacheSubmission(entry);
          if (!isCancelled() && callback!=null) {
            callback.onSuccess(entry);
          }
        }

        @Override
        protected SubmissionTreeEntry doInBackground(String... params) {
          return loadSubmissionTree(params);
        }

        @Override
        protected void onPostExecute(SubmissionTreeEntry entry) {
          deliverSubmissionTree(entry);
        }
      }.execute();
    }
  }

  /**
   * Cached under buildKey of its own parameters, for 60 seconds. The whole node tree is built in
   * the constructor.
   */
  public class SubmissionTreeEntry extends CacheEntry {
    private final String cacheKey;

    private final CommentTreeNode root;
    private final String fullname;
    private final String focusId;
    private final int context;
    private final int depth;
    private final int limit;

    public SubmissionTreeEntry(Submission submission, String focusId, int context, int depth, int limit) {
      super(60000); // (60 seconds)
      // A null focus becomes "", so the key matches buildKey called with a null focus.
      if (focusId==null) focusId = "";
      this.focusId = focusId;
      this.context = context;
      this.depth = depth;
      this.limit = limit;
      // Adds "t3_" to the submission id, so the key matches fullnames passed to
      // fetchSubmissionTree.
      this.fullname = "t3_"+submission.getId();
      this.root = new CommentTreeNode(submission);
      this.cacheKey = buildKey(fullname, focusId, context, depth, limit);
    }
    public CommentTreeNode getRoot() { return root; }

    public String getCacheKey() {
      return cacheKey;
    }
  }

  /**
   * Building a node caches its contribution in the singleton, so a tree's construction fills the
   * contribution cache as a side effect.
   */
  public class CommentTreeNode {
    public final List<CommentTreeNode> children = new ArrayList<>();
    public final String id;
    /**
     * Only the root sets this field; comment nodes always leave it null.
     */
    public final String stickiedId;
    public final boolean hasMore;

    /**
     * Builds all child nodes recursively. hasMore is true when reddit left more children unloaded
     * under this comment.
     */
    private CommentTreeNode(CommentNode commentNode) {
      RedditDataCache.getInstance().cacheContribution(new RedditCommentContribution(commentNode.getComment()));

      this.id = "t1_"+commentNode.getComment().getId();
      this.stickiedId = null;
      for (CommentNode child : commentNode.getChildren()) {
        this.children.add(new CommentTreeNode(child));
      }
      this.hasMore = commentNode.getMoreChildren()!=null;
    }

    /**
     * The root's id is the submission id as getId returns it. A stickied top-level comment is
     * cached and its fullname recorded, but it is not added to children, so its replies do not
     * appear in the tree. If several are stickied, the last one is kept. The root's hasMore is
     * always false.
     */
    public CommentTreeNode(Submission submission) {
      RedditDataCache.getInstance().cacheContribution(new RedditSubmissionContribution(submission));

      this.id = submission.getId();
      String stickiedId = null;
      for (CommentNode child : submission.getComments()) {
        if (new RedditCommentContribution(child.getComment()).isStickied()) {
          stickiedId = "t1_"+child.getComment().getId();
          RedditDataCache.getInstance().cacheContribution(new RedditCommentContribution(child.getComment()));
        } else {
          this.children.add(new CommentTreeNode(child));
        }
      }
      this.stickiedId = stickiedId;
      this.hasMore = false;
    }

    public boolean hasStickied() { return stickiedId!=null; }

    public String getId() { return id; }
  }

  /**
   * getName identifies a listener for duplicate checks and removal, and must not be null for the
   * listener to be registered.
   */
  public interface ModqueueUpdateListener {
    public void onUpdate(ModqueueEntry entry);
    public void onError();
    public String getName();
  }

  /**
   * Silently ignores a null or unnamed listener. Throws IllegalStateException if a listener with
   * the same name is already registered.
   */
  public void addListener(ModqueueUpdateListener listener) {
    if (listener==null || listener.getName()==null) return;
    synchronized (listeners) {
      for (ModqueueUpdateListener registered : listeners) {
        if (registered.getName().equals(listener.getName())) {
          throw new IllegalStateException("Trying to add a ModqueueUpdatelistener twice.");
        }
      }

      listeners.add(listener);
    }
  }

  /**
   * Removes every listener registered under this name.
   */
  public void removeListener(String key) {
    if (key==null) return;
    synchronized (listeners) {
      for (Iterator<ModqueueUpdateListener> iterator = listeners.iterator(); iterator.hasNext();) {
        ModqueueUpdateListener listener = iterator.next();
        if (listener.getName().equals(key)) {
          iterator.remove();
        }
      }
    }
  }

  // Result of fetching the usernotes wiki page.
  private class WikiPageResult {
    /**
     * A result has page set after a full fetch, notModified set after a matching revision check,
     * or missing set after a 404. A null result means failure.
     */
    public WikiPage page = null;
    public boolean notModified = false;
    public boolean missing = false;
  }
  /**
   * A null callback does nothing, and an empty subreddit gets onFailure. An unexpired cached entry
   * is returned at once unless shouldBustCache is set. Otherwise the background task, when any
   * cached entry exists, first asks for the newest revision and reuses the entry if it matches. If
   * not, it fetches the full page, parses the blob, caches it and then triggers a Toolbox config
   * fetch.
   */
  public void fetchUsernotes(final String subreddit, final Callback<UsernotesEntry> callback, final boolean shouldBustCache) {
    if (callback==null) return;
    if (subreddit==null || subreddit.isEmpty()) {
      callback.onFailure();
    } else {
      // getEntry, unlike getValidEntry, keeps an expired entry available for the revision
      // comparison below.
      final Optional<CacheEntry> entry = getEntry(new UsernotesEntry(subreddit, null, null).getCacheKey());
      if (entry.isPresent() && !shouldBustCache && !entry.get().isExpired()) {
        callback.onSuccess((UsernotesEntry) entry.get());
      } else {
        new AsyncTask<String, Void, WikiPageResult>() {
          protected WikiPageResult loadUsernotes(String... params) {
            WikiPageResult result = null;
            try {
              RedditClient r = AuthManager.peekInstance().getClient();

              // If we have a cached entry, check whether the latest revision still matches it.
              if (entry.isPresent()) {
                Map<String, String> map = new HashMap<>();
                // Only the newest revision is requested.
                map.put("limit", "1");
                map.put("page", "usernotes");
                // Do the fetch.
                RestResponse response;
                RestRequest req = r.request()
                    .path("/r/" + subreddit + "/wiki/revisions/usernotes")
                    .get()
                    .query(map)
                    .build();
                response = r.execute(req);

                // An error response or a parse failure falls through to the full page fetch below.
                if (!response.hasErrors()) {
                  try {
                    Iterator<JsonNode> revisions = response.getJson().path("data").path("children").iterator();
                    if (revisions.hasNext()) {
                      JsonNode node = revisions.next();
                      if (!node.isMissingNode()) {
                        // For example, timestamp 1500000000 becomes "1500000000" and is compared
                        // with the stored revision. A missing timestamp reads as 0, giving "0".
                        String revision = Long.toString(node.path("timestamp").asLong());
                        if (revision != null && revision.equals(((UsernotesEntry)entry.get()).getRevision())) {
                          result = new WikiPageResult();
                          result.notModified = true;
                          result.page = null;
                          return result;
                        }
                      }
                    }
                  } catch (Exception e) {}
                }
              }


              WikiManager wm = new WikiManager(r);
              WikiPage wp = wm.get(subreddit, "usernotes");
              result = new WikiPageResult();
              result.notModified = false;
              result.page = wp;
            }catch (NetworkException e) {
              // A NetworkException whose message contains "404" counts as no usernotes page. Any
              // other NetworkException leaves result null, which means failure.
              if (e.getMessage() != null && e.getMessage().contains("404")) { // Not found.
                result = new WikiPageResult();
                result.missing = true;
              }
            } catch (Exception e) {
              result = null;
            }
            return result;
          }

          protected void deliverUsernotes(WikiPageResult result) {
            try {
              // A null result is thrown into the catch below, which calls onFailure.
              if (result==null) {
                throw new IllegalStateException("");
              } else if (result.notModified) {
                ((UsernotesEntry)entry.get()).refresh();
                // notModified is only set when a cached entry existed, so entry.get() is present
                // here. Refreshing restarts the ttl of the same object that is still in the map.
                callback.onSuccess((UsernotesEntry) entry.get());
              }
              else if (result.missing) {
                // The missing-page marker is cached for five hours like any usernotes entry. Later
                // calls get an entry with isLoaded false without asking reddit again.
                UsernotesEntry usernotes = cacheUsernotes(subreddit, null, "");
                if (callback!=null) callback.onSuccess(usernotes);
              } else {
                // An existing page must be JSON with a "blob" field. A page that fails
                // parseBlobNode leads to onFailure.
                String content = result.page.getContent();
                JsonNode node = parseBlobNode(content);
                if (node==null) throw new IllegalStateException("RootNodeNull");
                // The revision is the page's revision time in whole seconds, the same form as the
                // timestamp compared in loadUsernotes. For example, a revision date of 1500000000123
                // ms is stored as "1500000000".
                UsernotesEntry usernotes = cacheUsernotes(subreddit, node, (result.page.getRevisionDate().getTime() / 1000) + "");
                // On a cancelled task the new usernotes are still cached; only the callbacks are
                // skipped. The config fetch has no callback and only fills the cache.
                if (!isCancelled()) {
                  if (callback!=null) callback.onSuccess(usernotes);
                  // Also fetch the Toolbox configuration wiki page.
                  RedditDataCache.getInstance().fetchToolboxConfig(subreddit, null, shouldBustCache);
                }
              }
            } catch (Exception e) {
              // Problem, alert
              if (!isCancelled()) callback.onFailure();
              return;
            }
          }

          @Override
          protected WikiPageResult doInBackground(String... params) {
            return loadUsernotes(params);
          }

          @Override
          protected void onPostExecute(WikiPageResult result) {
            deliverUsernotes(result);
          }
        }.execute();
      }
    }
  }

  /**
   * A valid cached config is returned at once unless shouldBustCache is set. Otherwise the task
   * loads the "toolbox" wiki page, parses it as plain JSON and caches it with revision "". A load
   * or parse error gives onFailure.
   */
  public void fetchToolboxConfig(final String subreddit, final Callback<ToolboxConfigEntry> callback, final boolean shouldBustCache) {
    if (subreddit==null || subreddit.isEmpty()) {
      callback.onFailure();
    } else {
      Optional<CacheEntry> entry = getValidEntry(new ToolboxConfigEntry(subreddit, null, null).getCacheKey());
      if (entry.isPresent() && !shouldBustCache) {
        if (callback!=null) callback.onSuccess((ToolboxConfigEntry)entry.get());
      } else {
        new AsyncTask<String, Void, WikiPage>() {
          protected WikiPage loadToolboxPage(String... params) {
            WikiPage result = null;
            try {
              RedditClient r = AuthManager.peekInstance().getClient();

              WikiManager wm = new WikiManager(r);
              return wm.get(subreddit, "toolbox");
            } catch (Exception e) {
              result = null;
            }
            return result;
          }

          protected void deliverToolboxPage(WikiPage wikiPage) {
            try {
              if (wikiPage==null) {
                throw new IllegalStateException("");
              } else {
                String content = wikiPage.getContent();

                ObjectMapper mapper = new ObjectMapper();
                // The config page is plain JSON, with no compressed blob as in usernotes.
                JsonNode node = mapper.readTree(content);

                ToolboxConfigEntry toolbox = cacheToolboxConfig(subreddit, node, "");

                if (!isCancelled() && callback!=null) callback.onSuccess(toolbox);
                return;
              }
            } catch (Exception e) {
              // Problem, alert
              if (!isCancelled() && callback!=null) callback.onFailure();
              return;
            }
          }

          @Override
          protected WikiPage doInBackground(String... params) {
            return loadToolboxPage(params);
          }

          @Override
          protected void onPostExecute(WikiPage wikiPage) {
            deliverToolboxPage(wikiPage);
          }
        }.execute();
      }
    }
  }

  /**
   * Posts the new page content. On success it tries to read that content as a usernotes blob and
   * caches it as the subreddit's usernotes, whatever the page name. Because the cached revision is
   * "", once that entry expires no revision timestamp matches it and fetchUsernotes fetches the
   * full page.
   */
  public void editWikiPage(final String subreddit, final String page, final String content, final String token, final String reason, final CompletionCallback callback) {
    new AsyncTask<String, Void, Boolean>() {
      protected Boolean submitWikiEdit(String... params) {
        Boolean result = false;
        try {
          // Send the edit to reddit.
          Map<String, String> args = new HashMap<>();
          args.put("api_type", "json");
          args.put("page", page);
          args.put("reason", reason);
          args.put("content", content);
          String path = "/r/" + subreddit + "/api/wiki/edit";

          RedditClient r = AuthManager.peekInstance().getClient();
          RestRequest req = r.request().path(path).post(args).build();
          RestResponse response = r.execute(req);
          if (response.hasErrors()) {
            // The returned error is thrown, and any exception makes the result false.
            throw response.getError();
          }
          result = true;
        } catch (Exception e) {
          result = false;
        }
        return result;
      }

      protected void deliverWikiEdit(Boolean result) {
        if (!result) {
          if (!isCancelled()) callback.onFailure();
        } else {
          try {
            JsonNode node = parseBlobNode(content);
            cacheUsernotes(subreddit, node, "");
          } catch (Exception e) {
            // Content that is no usernotes blob leaves the cached usernotes as they are.
          }

          // onSuccess follows a successful edit even when the content could not be cached as
          // usernotes.
          if (callback != null) callback.onSuccess();
        }
      }

      @Override
      protected Boolean doInBackground(String... params) {
        return submitWikiEdit(params);
      }

      @Override
      protected void onPostExecute(Boolean result) {
        deliverWikiEdit(result);
      }
    }.execute();
  }

  // Drops every cache entry and returns how many there were.
  public int clearCache() {
    // Listeners and seen ids are left as they are.
    synchronized (entries) {
      int size = entries.size();
      entries.clear();
      return size;
    }
  }

  /**
   * Runs on the background thread. It pulls the modqueue through ModeratorPager and wraps each
   * Comment and Submission; other kinds of item are dropped. Any exception returns null, which
   * fetchModqueue reports through onError.
   */
  private List<RedditContribution> refresh() {
    List<RedditContribution> entries;
    try {
      RedditClient r = AuthManager.peekInstance().getClient();
      ModeratorPager pager = new ModeratorPager(r, "mod", "modqueue"); // Loading the main /r/mod."modqueue".

      List<PublicContribution> listing = new ArrayList<>();
      listing.addAll(pager.accumulateMerged(20));

      entries = new ArrayList<>();
      for (PublicContribution contribution : listing) {
        if (contribution instanceof Comment) {
          entries.add(new RedditCommentContribution((Comment)contribution));
        } else if (contribution instanceof Submission) {
          entries.add(new RedditSubmissionContribution((Submission)contribution));
        }
      }

      return entries;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Exact string match against the marked fullnames.
   */
  public boolean isSeen(String fullname) {
    return seenIds.contains(fullname);
  }

  /**
   * Once the set holds more than 100 ids, it keeps only ids still in the cached modqueue. For
   * example, 101 seen ids, of which 40 are queued, leave 40. Without a valid modqueue entry
   * nothing is trimmed.
   */
  public void markSeen(String fullname) {
    seenIds.add(fullname);

    // Trim list occasionally b/c things get big.
    if (seenIds.size()>100) {
      Optional<ModqueueEntry> modqueue = getModqueueEntry();
      if (modqueue.isPresent()) {
        // Trim.
        List<String> idList = modqueue.get().getIds();
        for (Iterator<String> iterator = seenIds.iterator(); iterator.hasNext(); ) {
          String id = iterator.next();
          if (!idList.contains(id)) {
            iterator.remove();
          }
        }
      }
    }
  }

  /**
   * Every id is followed by a comma, in set order. For example, {"t1_a", "t3_b"} can be stored as
   * "t1_a,t3_b,". apply writes the preference asynchronously.
   */
  public void saveSeen(SharedPreferences prefs) {
    StringBuilder builder = new StringBuilder("");
    for (String key : seenIds) {
      builder.append(key).append(",");
    }
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("reddit_data_provider_seenpreferences", builder.toString());
    editor.apply();
  }

  /**
   * Adds to the current set rather than replacing it. split drops the trailing empty piece, so
   * "t1_a,t3_b," yields two ids.
   */
  public void loadSeen(SharedPreferences prefs) {
    String[] keys = prefs.getString("reddit_data_provider_seenpreferences","").split(",");
    for (String key : keys) {
      seenIds.add(key);
    }
  }


  // Fetching stuff.
  public void fetchFlairChoices(final Submission post, final Callback<List<FlairTemplate>> callback) {
    if (callback == null) return;
    if (post == null) {
      callback.onFailure();
      return;
    }
    new AsyncTask<Void, Void, List<FlairTemplate>>() {
      protected List<FlairTemplate> loadFlairChoices(Void... params) {
        List<FlairTemplate> templates = null;
        try {
          templates = new AccountManager(AuthManager.peekInstance().getClient()).getFlairChoices(post);
        } catch (Exception e) {}
        return templates;
      }
      protected void deliverFlairChoices(List<FlairTemplate> templates) {
        if (templates==null) {
          callback.onFailure();
        } else {
          callback.onSuccess(templates);
        }
      }

      @Override
      protected List<FlairTemplate> doInBackground(Void... params) {
        return loadFlairChoices(params);
      }

      @Override
      protected void onPostExecute(List<FlairTemplate> templates) {
        deliverFlairChoices(templates);
      }
    }.execute();
  }

  // Incredibly shallow class, just exists to shortcut access to Toolbox data on a sub.
  public class ToolboxConfigEntry extends CacheEntry {
    private JsonNode node = null;

    private final String subreddit;
    private final String revision;
    /**
     * Note types keyed by their "key" field. An item without that field reads as "" and is stored
     * under that key.
     */
    private Map<String, ToolboxCustomNoteType> noteTypes = null;
    private RemovalReasons removalReasons = null;

    /**
     * Parsing is best-effort. A faulty note type is skipped, and any other error leaves the note
     * types partial and the removal reasons null. A null node gives an empty map and no removal
     * reasons. Entries live for five hours.
     */
    public ToolboxConfigEntry(String subreddit, JsonNode toolboxJsonNode, String revision) {
      super(5 * 60 * 60 * 1000); // 5 hours
      this.node = toolboxJsonNode;
      this.subreddit = subreddit;
      this.revision = revision;

      this.noteTypes = new HashMap<>();

      try {
        if (toolboxJsonNode != null) {
          JsonNode rootNode = toolboxJsonNode.path("usernoteColors");
          for (JsonNode node : rootNode) {
            try {
              ToolboxCustomNoteType noteType = new ToolboxCustomNoteType();
              noteType.typeName = node.path("key").asText();
              noteType.typeColor = node.path("color")
                  .asText();
              noteType.typeDisplayName = node.path("text").asText();

              // A map of color names to #RRGGBB values.
              HashMap<String, String> colors = new HashMap<String, String>() {{
                put("green",   "#00AA00");
                put("fuchsia", "#FF00FF");
                put("purple",  "#AA00AA");
                put("orange",  "#EE7700");
                put("red",     "#FF0000");
                put("darkred", "#AA0000");
                put("botban",  "#000000");
              }};

              // Known colour names become hex values, for example "red" becomes "#FF0000". Any
              // other value, such as "#123456", is kept as given.
              String color = colors.get(noteType.typeColor);
              if (color != null) {
                noteType.typeColor = color;
              }
              noteTypes.put(noteType.typeName, noteType);
            } catch (Exception e) {}
          }

          JsonNode rules = toolboxJsonNode.path("removalReasons");
          // A missing or null removalReasons field makes getRemovalReasons return absent.
          if (rules.isMissingNode() || rules.isNull()) {
            this.removalReasons = null;
          } else {
            this.removalReasons = new RemovalReasons(rules);
          }
        }
      } catch (Exception e) {
        // Don't panic.
      }
    }

    /**
     * For example, "toolbox_config_r_pics".
     */
    public String getCacheKey() {
      return "toolbox_config_r_" + subreddit;
    }

    public Map<String, ToolboxCustomNoteType> getNoteTypes() {
      return this.noteTypes;
    }

    public Optional<RemovalReasons> getRemovalReasons() {
      return Optional.fromNullable(this.removalReasons);
    }
  }

  /**
   * Base64-decodes the blob, inflates it in chunks sized to the decoded length, and turns the
   * collected bytes into UTF-8 text. Any failure returns null.
   */
  private String decodeAndInflate(String blob) {
    String decompressed = null;
    try {
      byte[] decoded = Base64.decode(blob.getBytes("UTF-8"), Base64.DEFAULT);
      InflaterInputStream decompresser = new InflaterInputStream(new ByteArrayInputStream(decoded));
      byte[] outputBuffer = new byte[decoded.length];
      ByteArrayOutputStream inflated = new ByteArrayOutputStream();
      int read = 0;
      while ((read = decompresser.read(outputBuffer)) != -1) {
        inflated.write(outputBuffer, 0, read);
      }
      decompresser.close();
      // Decoded once at the end, so a character split between two chunks stays whole.
      decompressed = new String(inflated.toByteArray(), Charset.forName("UTF-8"));
    } catch (Exception e) {
      decompressed = null;
    }
    return decompressed;
  }

  /**
   * The reverse of decodeAndInflate: UTF-8 bytes are deflated, then base64-encoded. It returns
   * null on failure, and being static it can build a blob without the singleton.
   */
  public static String deflateAndEncode(String input) {
    String result = null;
    try {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      DeflaterOutputStream compresser = new DeflaterOutputStream(outputStream);
      compresser.write(input.getBytes(Charset.forName("UTF-8")));
      compresser.close();
      // NO_WRAP leaves out line breaks, so the blob fits on one line of JSON. decodeAndInflate's
      // DEFAULT flag accepts that form.
      result = new String(Base64.encode(outputStream.toByteArray(), Base64.NO_WRAP));
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Reads the page JSON, expands its "blob" field, and adds the resulting JSON as a "data" field
   * on the same root. For example, {"blob": "..."} becomes {"blob": "...", "data": {...}}. It
   * throws on invalid JSON.
   */
  private JsonNode parseBlobNode(String content) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    JsonNode rootNode = mapper.readTree(content);
    // Without a "blob" field, get returns null and asText throws, which callers treat as failure.
    String decompressed = decodeAndInflate(rootNode.get("blob").asText());
    ((ObjectNode) rootNode).put("data", mapper.readTree(decompressed));
    return rootNode;
  }

  /**
   * Holds either a parsed usernotes page with its revision (whole seconds, or "" after an edit) or
   * a marker for a missing page. Stored under "toolbox_usernotes_r_<sub>" for five hours.
   */
  public class UsernotesEntry extends CacheEntry {
    private JsonNode node = null;
    private final String subreddit;
    private final String revision;
    /**
     * False only for the missing-page marker built by the two-argument constructor.
     */
    private final boolean loaded;

    public UsernotesEntry(String subreddit, JsonNode userNotes, String revision) {
      super(5 * 60 * 60 * 1000); // 5 hours
      this.node = userNotes;
      this.subreddit = subreddit;
      this.revision = revision;
      this.loaded = true;
    }

    /**
     * For the missing-page marker, the node stays null and the revision is "".
     */
    public UsernotesEntry(String subreddit, boolean exists) {
      super(5 * 60 * 60 * 1000); // 5 hours
      this.subreddit = subreddit;
      this.revision = "";
      this.loaded = false;
    }

    public String  getCacheKey() { return "toolbox_usernotes_r_"+subreddit; }
    public JsonNode getNode() { return node; }
    public String  getRevision() { return revision; }
    public boolean isLoaded() { return this.loaded; }
  }
}
