/*
 * Shows recently converted PDF files in a three-column grid and filters them by the text in the
 * hosting activity's search field. Every search runs on view creation, on resume and on each text
 * change. It hands the current query to Backend with three callbacks. onStart empties the grid and
 * shows the progress bar. Each onResult batch is merged into the grid without duplicates and
 * sorted by file name. onComplete hides the progress bar and shows the no-results view if nothing
 * arrived. The fragment attaches its watcher to the activity's search field while building its
 * layout and detaches it in onDestroyView.
 */
package com.pelveno.suite.app.word2pdfconverter.fragment

import android.os.Bundle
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
import com.pelveno.suite.app.word2pdfconverter.R
import com.pelveno.suite.app.word2pdfconverter.dialog.PdfFileActionsDialog
import com.pelveno.suite.app.word2pdfconverter.extensions.abbreviateName
import com.pelveno.suite.app.word2pdfconverter.extensions.gone
import com.pelveno.suite.app.word2pdfconverter.extensions.show
import com.pelveno.suite.app.word2pdfconverter.extensions.showPdfPreview
import com.pelveno.suite.word2pdfconverter.backend.Backend
import com.pelveno.suite.word2pdfconverter.backend.PdfFile

class RecentFilesFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must be built first: search reads the adapter that setupLayout installs, and
        // the search field listener is registered there.
        return setupLayout(inflater, container).also { search(it) }
    }

    override fun onResume() {
        super.onResume()
        // Searching again on resume lets newly converted files appear; view!! relies on the view
        // existing between onCreateView and onDestroyView.
        search(view!!)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The search field belongs to the activity and outlives this view, so a watcher left
        // attached would keep searching against a destroyed view.
        removeTextChangedListenerFromSearchBar()
    }

    private fun search(rootView: View) {
        val query = getSearchBar().text.toString()
        Backend.sharedInstance.searchRecentConvertedPdfFiles(
            query = query,
            onStart = { handleSearchStart(rootView) },
            onComplete = { handleSearchComplete(rootView) },
            onResult = { newFiles -> handleNewFiles(newFiles, rootView) }
        )
    }

    private fun handleSearchStart(rootView: View) {
        // Clearing here makes each search replace the previous results, while onResult batches
        // within one search accumulate.
        clearPdfRecyclerViewAdapter(rootView)
        getProgressBar(rootView).show()
        getNoResultsView(rootView).gone()
    }

    private fun handleSearchComplete(rootView: View) {
        getProgressBar(rootView).gone()
        val recyclerView = getPdfRecyclerView(rootView)
        val noResultsView = getNoResultsView(rootView)
        val adapter = recyclerView.adapter as PdfFileAdapter
        // The empty check waits for completion so the no-results view does not flash between
        // onStart and the first batch.
        if (adapter.itens.isEmpty()) {
            noResultsView.show()
        }
    }

    /**
     * May run several times per search. Example: the grid holds [b.pdf] and a batch brings [a.pdf,
     * b.pdf]. contains (PdfFile equality) drops b.pdf, giving [b.pdf, a.pdf], which sorting turns
     * into [a.pdf, b.pdf].
     */
    private fun handleNewFiles(newFiles: List<PdfFile>, rootView: View) {
        val recyclerView = getPdfRecyclerView(rootView)
        val adapter = recyclerView.adapter as PdfFileAdapter
        // Works on a copy so the adapter list is replaced in one assignment before notifying.
        val adapterPdfFiles = adapter.itens.toCollection(ArrayList())

        newFiles
            .filterNot { adapterPdfFiles.contains(it) }
            .forEach { adapterPdfFiles.add(it) }

        // Ensure that the adapter's pdf files are sorted by name
        if (adapterPdfFiles.size > 1)
            adapterPdfFiles.sortBy { it.file.name }

        adapter.itens = adapterPdfFiles
        adapter.notifyDataSetChanged()
    }

    private fun setupLayout(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): View {
        val view = inflater.inflate(R.layout.fragment_recent_files, container, false)

        setupSearchBar(view)
        setupPdfListView(view)

        return view
    }

    private fun clearPdfRecyclerViewAdapter(rootView: View) {
        val recyclerView = getPdfRecyclerView(rootView)
        val adapter = recyclerView.adapter as PdfFileAdapter
        adapter.itens.clear()
        adapter.notifyDataSetChanged()
    }

    /**
     * Holds the registered instance so the same object can be removed later; it stays null until
     * setupSearchBar runs.
     */
    private var textChangedListener: TextWatcher? = null

    private fun removeTextChangedListenerFromSearchBar() {
        if (textChangedListener == null)
            return

        // This removes the listener but does not reset the field.
        getSearchBar().removeTextChangedListener(textChangedListener)
    }

    private fun getNoResultsView(rootView: View): View {
        return rootView.findViewById(R.id.noResults)
    }

    private fun getPdfRecyclerView(rootView: View): RecyclerView {
        return rootView.findViewById(R.id.recyclerView)
    }

    private fun getProgressBar(rootView: View): ProgressBar {
        return rootView.findViewById(R.id.progressBar)
    }

    private fun setupPdfListView(rootView: View) {
        rootView.findViewById<RecyclerView>(R.id.recyclerView).apply {
            // Three columns, using the activity as context.
            layoutManager = GridLayoutManager(activity, 3)
            adapter = PdfFileAdapter(ArrayList())
        }
    }

    private fun getSearchBar(): EditText {
        // The search field is looked up in the activity's layout, not the fragment's view, so an
        // attached activity containing R.id.query is required.
        return activity!!.findViewById(R.id.query)
    }

    private fun setupSearchBar(rootView: View) {
        val searchBar = getSearchBar()
        textChangedListener = createTextWatcherForSearchBar(rootView)
        searchBar.addTextChangedListener(textChangedListener)
    }

    private fun createTextWatcherForSearchBar(rootView: View): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Ignore
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                search(rootView)
            }

            override fun afterTextChanged(s: Editable) {
                // Ignore
            }
        }
    }

    class PdfFileAdapter(
        var itens: ArrayList<PdfFile>
    ) : RecyclerView.Adapter<PdfFileAdapter.ViewHolder>() {

        class ViewHolder(v: View?) : RecyclerView.ViewHolder(v!!) {
            lateinit var name: TextView
            lateinit var contentView: View
            lateinit var imageView: ImageView

            init {
                name = v!!.findViewById(R.id.name)
                contentView = v
                // The image id comes from the Material library's R class, not the app's.
                imageView = v.findViewById(com.google.android.material.R.id.image)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.pdffile_list_item, parent, false)

            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return itens.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val pdfFile = itens[position]
            // The display name is shortened through abbreviateName with 25.
            holder.name.text = pdfFile.file.abbreviateName(25)
            holder.imageView.showPdfPreview(pdfFile.file)

            // Show actions dialog
            val showActionsDialog = object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Assumes the item view was inflated with an AppCompatActivity context;
                    // otherwise this cast throws.
                    val activity = holder.contentView.context as AppCompatActivity
                    PdfFileActionsDialog.newInstance(pdfFile.file)
                        .show(activity.supportFragmentManager, "")
                }
            }
            // Listeners are reassigned on every bind because holders are reused, so the captured
            // pdfFile always matches the bound position.
            holder.contentView.setOnClickListener(showActionsDialog)
            holder.name.setOnClickListener(showActionsDialog)
            holder.imageView.setOnClickListener(showActionsDialog)
        }
    }
}
