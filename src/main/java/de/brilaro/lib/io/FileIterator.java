package de.brilaro.lib.io;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/*
 * A FileIterator recursively iterates through a nested file tree
 */
public abstract class FileIterator<E> implements Iterator<E>
{
    private LinkedList<File> mStack;
    private List<File> mIgnoreFiles;
    
    /*
     * The current near file (already found)
     */
    private File mCurrent;
    
    /**
     * The root itself is expanded at once, so it is never returned as an item; children go
     * breadth-first onto a queue.
     */
    public FileIterator(File root)
    {
        mStack = new LinkedList<File>();
        append(root);
    }
    
    /**
     * ist kein File gefunden worden giebt die Methode <code>false</code> zurück.
     */
    @Override
    public boolean hasNext()
    {
        // hasNext expands directories while searching, and puts the found file back at the head so
        // next() returns it.
        if (mStack.isEmpty())
            return false;
        
        File current = mStack.removeFirst();
        
        // An empty or unreadable directory adds nothing, so the scan moves on to the next queued
        // entry.
        while (current != null && current.isDirectory())
        {
            append(current);
            if (mStack.isEmpty())
                current = null;
            else
                current = mStack.removeFirst();
        }
        if (current!=null)
        {
            mStack.addFirst(current);
        }
        return current != null;
    }

    
    /**
     * Die nächste Datei zurückgegeben. Ist kein File gefunden worden giebt
     * das Method  <code>NoSuchElementException</code> zurück.
     */
    @Override
    public E next()
    {
        // Throws NoSuchElementException from removeFirst on an empty queue; may pass null to
        // nextItem if only directories remained.
        File current = mStack.removeFirst();
        
        while (current != null && current.isDirectory())
        {
            append(current);
            if (mStack.isEmpty())
                current = null;
            else
                current = mStack.removeFirst();
        }
        // Remembered so remove() can act on the last returned file.
        mCurrent=current;
        return nextItem(current);
    }
    
    
    private void append(File f)
    {
        // listFiles returns null for unreadable paths, which are skipped.
        File[] files = f.listFiles();
        if (files!=null)
        {
            // At first add all files and folders to the end of the stack
            for (File sub : files)
            {
                if (mIgnoreFiles!=null)
                {
                    if (!mIgnoreFiles.contains(sub))
                        mStack.add(sub);
                }
                else
                    mStack.add(sub);
            }
        }
    }
    
    
    /**
     * Remove the current File from iterator.
     */
    @Override
    public void remove()
    {
        // Delegates to the subclass; before any next() call the file is null.
        removeItem(mCurrent);
    }

    protected abstract E nextItem(File current);

    protected abstract void removeItem(File f);
}
