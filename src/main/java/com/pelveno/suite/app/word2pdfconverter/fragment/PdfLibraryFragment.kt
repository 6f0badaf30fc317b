/*
 * Shows PDF files found under external storage in a three-column grid, filtered by the text of a
 * search field that belongs to the hosting activity. Each search builds a PdfFilesSearchTask with
 * the current query and three callbacks, then hands it to the shared Backend. The start callback
 * empties the grid and shows the progress bar. Each result batch is merged into the adapter's
 * list, and the completion callback hides the progress bar and shows the empty-state view if the
 * list is still empty. Searches run when the view is created, on each resume and on each edit of
 * the search field, and tapping an item opens an actions dialog for its file.
 */
package com.pelveno.suite.app.word2pdfconverter.fragment

import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.R as MaterialR
import com.pelveno.suite.app.word2pdfconverter.R
import com.pelveno.suite.app.word2pdfconverter.backend.pdf.PdfFilesSearchTask
import com.pelveno.suite.app.word2pdfconverter.dialog.PdfFileActionsDialog
import com.pelveno.suite.app.word2pdfconverter.extensions.abbreviateName
import com.pelveno.suite.app.word2pdfconverter.extensions.gone
import com.pelveno.suite.app.word2pdfconverter.extensions.show
import com.pelveno.suite.app.word2pdfconverter.extensions.showPdfPreview
import com.pelveno.suite.word2pdfconverter.backend.Backend
import com.pelveno.suite.word2pdfconverter.backend.PdfFile

class PdfLibraryFragment : Fragment() {

    /**
     * Stays null until setupSearchBar runs, which lets removal be skipped when no watcher was ever
     * added.
     */
    private var textChangedListener: TextWatcher? = null

    override fun onResume() {
        super.onResume()

        // view!! relies on onCreateView having returned the layout. Resuming passes true for the
        // cache flag, the same as first creation, while typing passes false.
        val view = view!!

        search(view, true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = setupLayout(inflater, container)

        search(view, true)

        return view
    }

    private fun setupLayout(inflater: LayoutInflater, container: ViewGroup?): View {
        val rootView = inflater.inflate(R.layout.fragment_recent_files, container, false)

        setupSearchBar(rootView)
        setupPdfListView(rootView)

        return rootView
    }

    private fun removeTextChangedListenerFromSearchBar() {
        // Nothing was added, so there is nothing to detach.
        if (textChangedListener == null) return

        getSearchBar().removeTextChangedListener(textChangedListener)
    }

    private fun setupPdfListView(rootView: View) {
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recyclerView)

        recyclerView.layoutManager = GridLayoutManager(activity, 3)

        // The adapter starts empty; handleNewFiles fills it as search batches arrive.
        val itens = ArrayList<PdfFile>()

        recyclerView.adapter =
            PdfFileAdapter(
                itens
            )
    }

    private fun setupSearchBar(rootView: View) {
        // The field is looked up on the activity, not on rootView, so it must already be in the
        // activity's layout when onCreateView runs.
        val searchBar = getSearchBar()
        val textChangedListener = createTextWatcherForSearchBar(rootView)

        // Kept so the same watcher instance can be removed in onDestroyView.
        this.textChangedListener = textChangedListener;

        searchBar.addTextChangedListener(textChangedListener)
    }

    private fun createTextWatcherForSearchBar(rootView: View): TextWatcher {
        return object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            /**
             * Each text change starts a new search with the cache flag false, using the rootView
             * captured when the watcher was built.
             */
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                search(rootView, false)
            }
        }
    }

    /**
     * activity!! throws if the fragment is not attached.
     */
    private fun getSearchBar() = activity!!.findViewById<EditText>(R.id.query)

    override fun onDestroyView() {
        super.onDestroyView()

        removeTextChangedListenerFromSearchBar()
    }

    /**
     * The flag is copied unchanged to acceptWholeCachedResults, and the query is read fresh from
     * the search field on every call.
     */
    private fun search(rootView: View, acceptOnlyCacheIfExists: Boolean) {
        val query = getSearchBar().text.toString()
        val backend = Backend.sharedInstance
        val pdfFilesSearchTask =
            PdfFilesSearchTask()

        pdfFilesSearchTask.query = query
        // The search always starts at the root of external storage.
        pdfFilesSearchTask.root = Environment.getExternalStorageDirectory()
        pdfFilesSearchTask.onStart = {
            handleSearchStart(rootView)
        }
        pdfFilesSearchTask.onComplete = {
            handleSearchComplete(rootView)
        }
        pdfFilesSearchTask.onResult = {
            handleNewFiles(it, rootView)
        }
        pdfFilesSearchTask.acceptWholeCachedResults = acceptOnlyCacheIfExists

        backend.searchPdfFiles(pdfFilesSearchTask)
    }

    private fun handleSearchStart(rootView: View) {
        clearPdfRecyclerViewAdapter(rootView)
        getProgressBar(rootView).show()
        getNoResultsView(rootView).gone()
    }

    private fun handleSearchComplete(rootView: View) {
        getProgressBar(rootView).gone()

        val recyclerView = getPdfRecyclerView(rootView)
        val noResultsView = getNoResultsView(rootView)
        val adapter = recyclerView.adapter as PdfFileAdapter

        // The empty-state view is shown only if no batch added a file; otherwise it stays hidden,
        // as handleSearchStart left it.
        if (adapter.itens.isEmpty()) {
            noResultsView.show()
        }
    }

    /**
     * Copies the adapter's list, appends files not already in it (contains uses PdfFile equality),
     * then sorts by file name. For example, list [b.pdf] and batch [a.pdf, b.pdf] give [a.pdf,
     * b.pdf]. Files with equal names keep their order because sortBy is stable.
     */
    private fun handleNewFiles(it: List<PdfFile>, rootView: View) {
        val recyclerViewAdapter = getPdfRecyclerView(rootView).adapter as PdfFileAdapter
        val itens = ArrayList(recyclerViewAdapter.itens)
        val newFiles = it.filter {
            !itens.contains(it)
        }

        newFiles.forEach {
            itens.add(it)
        }
        // With zero or one item there is no order to change.
        if (itens.size > 1) {
            itens.sortBy {
                it.file.name
            }
        }

        // The whole list is replaced, so notifyDataSetChanged redraws every cell.
        recyclerViewAdapter.itens = itens
        recyclerViewAdapter.notifyDataSetChanged()
    }

    private fun clearPdfRecyclerViewAdapter(rootView: View) {
        val recyclerViewAdapter = getPdfRecyclerView(rootView).adapter as PdfFileAdapter

        // Clears the adapter's own list in place, so later merges start from empty.
        recyclerViewAdapter.itens.clear()
        recyclerViewAdapter.notifyDataSetChanged()
    }

    private fun getNoResultsView(rootView: View) = rootView.findViewById<View>(R.id.noResults)

    private fun getPdfRecyclerView(rootView: View) =
        rootView.findViewById<RecyclerView>(R.id.recyclerView)

    private fun getProgressBar(rootView: View) =
        rootView.findViewById<ProgressBar>(R.id.progressBar)

    /**
     * itens is replaced by handleNewFiles and cleared in place by clearPdfRecyclerViewAdapter.
     * getItemCount and binding read it directly.
     */
    class PdfFileAdapter(var itens: ArrayList<PdfFile>) :
        RecyclerView.Adapter<PdfFileAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.pdffile_list_item, parent, false)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val file = itens[position]

            holder.name.text = file.file.abbreviateName(25)

            holder.imageView.showPdfPreview(file.file)

            // A single listener is shared by the row, its name and its image, so a tap on any of
            // them opens the dialog for the file captured at this bind.
            val clickListener = object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val context = holder.contentView.context

                    // This assumes the item views were inflated with an AppCompatActivity context;
                    // any other context makes the cast throw.
                    PdfFileActionsDialog.newInstance(file.file)
                        .show(
                            (context as AppCompatActivity).supportFragmentManager,
                            ""
                        )
                }
            }

            holder.contentView.setOnClickListener(clickListener)
            holder.name.setOnClickListener(clickListener)
            holder.imageView.setOnClickListener(clickListener)
        }

        override fun getItemCount(): Int {
            return itens.size
        }

        // v!! throws on a null view. The three fields are set once in init and reused for each
        // rebind.
        class ViewHolder(v: View?) : RecyclerView.ViewHolder(v!!) {

            lateinit var name: TextView
            lateinit var contentView: View
            lateinit var imageView: ImageView

            init {
                val view = v!!
                name = view.findViewById<TextView>(R.id.name)
                contentView = view
                // The image id comes from the Material library's R, not the app's.
                imageView = view.findViewById<ImageView>(MaterialR.id.image)
            }
        }
    }
}
